/*
 * Checks the plugin's rules through its manager APIs and console commands: token name lookup,
 * rarity spins and removal, lives and transfers, unbans, cooldowns, exact crafting amounts, token
 * and world switches, the max-health rule and colour codes.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.zennora.zennora.config.ConfigManager;
import org.zennora.zennora.life.LifeManager;
import org.zennora.zennora.rarity.RarityManager;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.tokens.TokenManager;
import org.zennora.zennora.utils.ColorUtil;
import org.zennora.zennora.utils.CooldownManager;

class RulesTest extends ServerTestBase {

    private UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /**
     * Returns the registered MobToken for an id, or whatever TokenManager.getToken gives for an
     * unknown one.
     */
    private MobToken token(String id) {
        return plugin.getTokenManager().getToken(id);
    }

    // A token grid with the given corner, side and centre cells (corners and sides repeated)
    private String craft(String corner, String side, String centre) {
        return "craft Steve " + corner + " " + side + " " + corner + " " + side + " " + centre + " "
                + side + " " + corner + " " + side + " " + corner;
    }

    @Test
    void tokenByNameMatchesTheNameWithOrWithoutTokenThenAPartOfIt() {
        TokenManager tokens = plugin.getTokenManager();
        // The lookup ignores case and matches with or without the "Token" suffix; a raw id such as
        // ender_guardian also matches.
        assertEquals("wither_skeleton", tokens.getTokenByName("Wither Skeleton Token").getId());
        assertEquals("wither_skeleton", tokens.getTokenByName("WITHER skeleton").getId());
        assertEquals("ender_guardian", tokens.getTokenByName("ender_guardian").getId());
        // A part of a name: the first token registered whose name contains it
        assertEquals("snow_golem", tokens.getTokenByName("golem").getId());
        assertNull(tokens.getTokenByName("dragonfly"));
    }

    @Test
    void rarityTestTakesUpToAThousandSpinsAndSpinsFollowTheSummedWeights() {
        // Both 0 and 1001 fall outside the range 1 to 1000, and "ten" is not a number. None of the
        // three starts a test.
        String out = run("rarity test 0", "rarity test 1001", "rarity test ten");
        assertEquals(2, out.split("Amount must be between 1 and 1000!").length - 1, out);
        assertTrue(out.contains("§cInvalid amount! Must be a number."), out);
        assertFalse(out.contains("Testing rarity distribution"), out);

        // Every token is Common by default: spins on empty rarities retry until they land there
        out = run("rarity test 1000");
        assertTrue(out.contains("§7- §fCommon: §e1000 §7(100.0%)"), out);

        // Updating a weight replaces it: common at 0 leaves 30 + 15 + 8 + 3 + 1 = 57
        run("rarity create common Common &7 0 &7x");
        RarityManager rarities = plugin.getRarityManager();
        Map<String, Integer> counts = new HashMap<>();
        // 20,000 spins keep random error well below the 0.02 tolerance. For example, uncommon
        // should land near 30 / 57 ≈ 0.526.
        int spins = 20000;
        for (int i = 0; i < spins; i++) {
            counts.merge(rarities.getRandomRarity(), 1, Integer::sum);
        }
        assertFalse(counts.containsKey("common"), counts.toString());
        Map<String, Double> weights = Map.of("uncommon", 30.0, "rare", 15.0, "epic", 8.0, "legendary", 3.0, "mythic", 1.0);
        weights.forEach((key, weight) -> {
            double share = counts.getOrDefault(key, 0) / (double) spins;
            assertEquals(weight / 57, share, 0.02, key + " " + counts);
            assertTrue(counts.containsKey(key), key + " " + counts);
        });
    }

    @Test
    void removedRarityTokensGoToTheDefaultAndTheAdminTokenGetsNoRarity() {
        // Config is edited directly and then reloaded. This makes "basic" the default rarity and
        // assigns zombie to "shiny".
        plugin.getConfig().set("rarity-system.rarities.basic.default", true);
        plugin.getConfig().set("rarity-system.rarities.basic.chance-weight", 5.0);
        plugin.getConfig().set("rarity-system.rarities.shiny.chance-weight", 1.0);
        plugin.getConfig().set("rarity-system.token-assignments.zombie", "shiny");
        run("rarity reload");
        RarityManager rarities = plugin.getRarityManager();
        assertSame(rarities.getRarity("shiny"), rarities.getTokenRarity("zombie"));
        // Skeleton has no assignment, so it gets the default rarity; admin gets none at all.
        assertSame(rarities.getRarity("basic"), rarities.getTokenRarity("skeleton"));
        assertNull(rarities.getTokenRarity("admin"));

        // The admin assignment is refused. Removing shiny moves zombie to the default, basic,
        // which then holds 27 tokens.
        String out = run("rarity assign admin shiny", "rarity remove shiny");
        assertTrue(out.contains("§cAdmin Token cannot be assigned a rarity!"), out);
        assertNull(rarities.getTokenRarity("admin"));
        assertSame(rarities.getRarity("basic"), rarities.getTokenRarity("zombie"));
        assertFalse(rarities.getRarityKeys().contains("shiny"));
        assertEquals(27, rarities.getTokensForRarity("basic").size());

        // Spins never hand out the Admin Token, with the rarity system on or off
        for (int i = 0; i < 300; i++) {
            assertNotEquals("admin", rarities.getRandomTokenByRarity().getId());
        }
        // Turning the rarity system off must still keep the admin token out of random picks.
        plugin.getConfig().set("rarity-system.enabled", false);
        run("rarity reload");
        assertFalse(rarities.isRaritySystemEnabled());
        for (int i = 0; i < 300; i++) {
            assertNotEquals("admin", rarities.getRandomTokenByRarity().getId());
        }
    }

    @Test
    void livesStartAtTheConfiguredDefaultAndTransfersNeedEnoughLivesAndTheLastLifeBans() {
        run("join Steve");
        assertEquals(10, lives("Steve"));
        // The new default applies only to players joining later; Steve keeps his 10.
        plugin.getConfig().set("life-system.default-lives", 3);
        run("join Alex");
        assertEquals(3, lives("Alex"));

        LifeManager lifeManager = plugin.getLifeManager();
        // Alex has 3 lives, so a transfer of 4 fails and neither player's count changes.
        assertFalse(lifeManager.transferLives(uuid("Alex"), uuid("Steve"), 4));
        assertEquals(3, lives("Alex"));
        assertEquals(10, lives("Steve"));

        // Giving away every life removes the last one: banned, kicked, a Revive Card drops
        String out = run("as Alex token life give Steve 3", "entities");
        assertEquals(0, lives("Alex"));
        // Steve ends with 10 + 3 = 13 lives.
        assertEquals(13, lives("Steve"));
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Alex"));
        assertTrue(out.contains("[Alex kicked] §c§lYou have been banned!"), out);
        assertTrue(out.contains("Revive Card"), out);
    }

    @Test
    void unbanGivesOneLifeAtOnceOrOnTheNextJoinForAPlayerNotKnownYet() {
        BanList bans = Bukkit.getBanList(BanList.Type.NAME);
        // Unbanning a player who is not banned gives an error and changes nothing.
        String out = run("token unban Notch");
        assertTrue(out.contains("§c§lError! §fNotch §7is not currently banned."), out);

        // Never joined: a pending unban, kept in the config, gives 1 life on join instead of the default
        bans.addBan("Notch", "out of lives", null, null);
        out = run("token unban Notch");
        assertTrue(out.contains("§fNotch §7has been unbanned. They will get 1 life when they join."), out);
        assertFalse(bans.isBanned("Notch"));
        // Restarting the plugin proves the pending unban was saved; the join then consumes it.
        restart();
        run("join Notch");
        assertEquals(1, lives("Notch"));
        assertFalse(plugin.getConfig().contains("pending-unbans.notch"));

        // Known but offline: the life is set at once, nothing is left pending
        run("join Steve", "quit Steve");
        Bukkit.getBanList(BanList.Type.NAME).addBan("Steve", "out of lives", null, null);
        run("token unban Steve");
        assertEquals(1, lives("Steve"));
        assertFalse(plugin.getConfig().contains("pending-unbans.steve"));
    }

    @Test
    void primaryAndSecondaryCooldownsRunApartAndAToggledPlayerHasNone() {
        run("join Steve");
        Player steve = Bukkit.getPlayer("Steve");
        CooldownManager cooldowns = plugin.getCooldownManager();
        MobToken zombie = token("zombie");

        // Setting the primary cooldown leaves the secondary one alone, and other tokens are
        // unaffected.
        cooldowns.setCooldown(steve, zombie);
        assertTrue(cooldowns.isOnCooldown(steve, zombie));
        assertFalse(cooldowns.isOnSecondaryCooldown(steve, zombie));
        assertFalse(cooldowns.isOnCooldown(steve, token("skeleton")));
        // The remaining time is 15 seconds, the cooldown passed in ZombieToken's constructor; the
        // secondary is 20.
        assertEquals(15, cooldowns.getRemainingCooldown(steve, zombie));

        cooldowns.setSecondaryCooldown(steve, zombie);
        assertTrue(cooldowns.isOnSecondaryCooldown(steve, zombie));
        assertEquals(20, cooldowns.getRemainingSecondaryCooldown(steve, zombie));

        // Toggled: running cooldowns no longer count and new ones are not set
        assertTrue(run("cooldown Steve").contains("Token cooldowns disabled for §6Steve"));
        assertFalse(cooldowns.isOnCooldown(steve, zombie));
        assertFalse(cooldowns.isOnSecondaryCooldown(steve, zombie));
        MobToken pig = token("pig");
        // Cooldowns set while Steve is toggled off are not recorded, so nothing is running once
        // cooldowns are back on.
        cooldowns.setCooldown(steve, pig);
        cooldowns.setSecondaryCooldown(steve, pig);
        run("cooldown Steve");
        assertFalse(cooldowns.isOnCooldown(steve, pig));
        assertFalse(cooldowns.isOnSecondaryCooldown(steve, pig));
    }

    @Test
    void craftingNeedsExactCellAmountsAndConsumesTheRecipeAmountOfTheCentre() {
        run("join Steve");
        // Each grid is off by one cell amount: 2 netherite in a corner, 9 diamond blocks on a
        // side, and 63 cobwebs, one short of 64. Each gives "no result" and no paper token.
        String out = run(craft("NETHERITE_INGOT:2", "DIAMOND_BLOCK:8", "ZOMBIE_HEAD"),
                craft("NETHERITE_INGOT", "DIAMOND_BLOCK:9", "ZOMBIE_HEAD"),
                craft("NETHERITE_INGOT", "DIAMOND_BLOCK:8", "COBWEB:63"),
                "inv Steve");
        assertEquals(3, out.split("\\[Steve craft\\] no result").length - 1, out);
        assertFalse(out.contains("PAPER"), out);

        // Corners lose 1, sides 8, the centre its recipe amount (20, 64, 16 or 1); a full stack is the most a cell holds
        String[][] centres = {{"RESPAWN_ANCHOR:21", "RESPAWN_ANCHOR:1", "wolf"}, {"COBWEB:64", "-", "spider"},
                {"EGG:16", "-", "chicken"}, {"ZOMBIE_HEAD:2", "ZOMBIE_HEAD:1", "zombie"}};
        for (String[] c : centres) {
            out = run(craft("NETHERITE_INGOT", "DIAMOND_BLOCK:8", c[0]), "inv Steve");
            // The grid prints nine cells in order, so the fifth one is the centre.
            assertTrue(out.contains("[Steve craft] grid: - - - - " + c[1] + " - - - -"), out);
            assertTrue(out.contains("xtokensmp:token_id=" + c[2]), out);
        }
    }

    @Test
    void tokensCannotBeUsedInADisabledWorldOrWhenSwitchedOff() {
        ConfigManager config = plugin.getConfigManager();
        // Switching off a single token leaves the others usable in the same world.
        plugin.getConfig().set("tokens.zombie.enabled", false);
        assertFalse(config.canUseToken("zombie", "world"));
        assertTrue(config.canUseToken("skeleton", "world"));

        // Steve holds the zombie token in slot 0 so the sneak right-click reaches the
        // token-enabled check.
        String out = run("join Steve", "token give Steve zombie", "hold Steve 0", "use Steve right sneak");
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §cThis token is disabled!"), out);

        // Once "world" is listed as disabled, every token is blocked there, while other worlds
        // still allow them.
        plugin.getConfig().set("disabled-worlds", List.of("world"));
        assertFalse(config.canUseToken("skeleton", "world"));
        assertTrue(config.canUseToken("skeleton", "world_nether"));
        out = run("use Steve right sneak");
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §cTokens are disabled in this world!"), out);
    }

    @Test
    void maxHealthFollowsTheStrongestTokenInHandsInventoryOrArmour() {
        run("join Steve");
        Player steve = Bukkit.getPlayer("Steve");
        PlayerInventory inv = steve.getInventory();
        inv.setItem(0, token("zombie").createTokenItem());          // 30, main hand
        inv.setItem(20, token("wither_skeleton").createTokenItem()); // 36, inventory
        inv.setHelmet(token("warden").createTokenItem());            // 40, armour
        // The heart update is called directly instead of waiting for the periodic task.
        plugin.getHeartManager().updatePlayerHearts(steve);
        assertEquals(40.0, steve.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());

        inv.setHelmet(null);
        plugin.getHeartManager().updatePlayerHearts(steve);
        assertEquals(36.0, steve.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());

        // The admin token counts from the off hand too, and its 200 outranks the warden's 40.
        inv.setItemInOffHand(plugin.getAdminTokenManager().createAdminToken());
        plugin.getHeartManager().updatePlayerHearts(steve);
        assertEquals(200.0, steve.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());

        inv.clear();
        plugin.getHeartManager().updatePlayerHearts(steve);
        // With nothing carried, max health returns to the base of 20.
        assertEquals(20.0, steve.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
    }

    @Test
    void colorUtilTurnsAmpersandCodesAndHexIntoSectionCodes() {
        assertEquals("§6Gold §lBold§r", ColorUtil.format("&6Gold &lBold&r"));
        assertEquals("§x§F§F§6§B§6§B§lRevival", ColorUtil.format("&#FF6B6B&lRevival"));
        // An ampersand before a space, before a letter that is not a colour code, or before a hex
        // code with non-hex digits is left unchanged.
        assertEquals("Rock & roll &z &#GG0000", ColorUtil.format("Rock & roll &z &#GG0000"));
    }
}
