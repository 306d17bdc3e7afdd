/*
 * Drives the token subcommands through console lines, either from the console or as a joined
 * player with "as <name>". It checks their chat and actionbar output along with the state they
 * change: inventories, lives, max health, bans, persistent data and the config file. Helpers count
 * matching inventory items by stack amount and read the first-join mark from a player's persistent
 * data.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class TokenCommandTest extends ServerTestBase {

    // How many of the player's items match
    private int count(String name, Predicate<ItemStack> which) {
        // Sums stack amounts, not slots, so one stack of 3 counts as 3; empty slots come back null
        // and are skipped.
        int n = 0;
        for (ItemStack item : Bukkit.getPlayer(name).getInventory().getContents()) {
            if (item != null && which.test(item)) n += item.getAmount();
        }
        return n;
    }

    private boolean firstJoinMarked(String name) {
        // Only the presence of a BYTE entry under the plugin's first_join_completed key is
        // checked, not its value.
        return Bukkit.getPlayer(name).getPersistentDataContainer()
                .has(new NamespacedKey(plugin, "first_join_completed"), PersistentDataType.BYTE);
    }

    @Test
    void helpListsCommandsAndAdminLinesOnlyForAdmins() {
        // As a player, Steve sees the withdraw line but no give line; the bare command from the
        // console shows the admin lines.
        String player = run("join Steve", "as Steve token help");
        assertTrue(player.contains("[Steve] §6/token withdraw <amount>"), player);
        assertFalse(player.contains("/token give"), player);

        String console = run("token");
        assertTrue(console.contains("/token give <player> <token-name>"), console);
    }

    @Test
    void giveHandsOutTokenItemsAndAnswersUnknownPlayersAndTokens() {
        String out = run("join Steve", "token give Steve admin", "token give Steve zombie", "token give Steve all",
                "token give all Steve", "token give Nobody zombie", "token give Steve nothing", "inv Steve");
        // The admin token, given first into an empty inventory, lands in slot 0.
        assertEquals("§6Admin Token", Bukkit.getPlayer("Steve").getInventory().getItem(0).getItemMeta().getDisplayName());
        assertTrue(out.contains("1: PAPER x 3 \"§6Zombie Token\" lore=[, §x§A§A§A§A§A§A⬥ Common, , §x§F§F§5§5§5§515 ❤,"), out);
        assertTrue(out.contains("PAPER x 2 \"§6Vindicator Token\""), out);
        assertTrue(out.contains("§f§lxTokenSMP §cPlayer §6Nobody §cis not online!"), out);
        assertTrue(out.contains("§f§lxTokenSMP §cToken §6nothing §cdoes not exist!"), out);
    }

    @Test
    void clearJoinRemovesTheFirstJoinMarkAndKicksWithTheConfiguredMessage() {
        // The 100 ticks let the join handling set the first-join mark before it is cleared.
        run("join Steve", "wait 100");
        assertTrue(firstJoinMarked("Steve"));

        plugin.getConfig().set("messages.clearjoin-kick-message", "&cRejoin please");
        run("token clearjoin Steve");
        assertFalse(firstJoinMarked("Steve"));
        // The kick arrives within the next 5 ticks with the configured text, its & code shown as a
        // § code.
        assertTrue(run("wait 5").contains("[Steve kicked] §cRejoin please"));
        assertFalse(Bukkit.getOfflinePlayer("Steve").isOnline());
    }

    @Test
    void trustedPlayersAreSparedByAreaAbilitiesAndUntrustedOnesAreNot() {
        // Bob is trusted and then untrusted, so only Alex stays trusted. Each area effect below
        // must then reach Bob and skip Alex.
        run("join Steve", "join Alex", "join Bob", "as Steve token trust Alex", "as Steve token trust Bob",
                "as Steve token untrust Bob", "token give Steve wither", "use Steve left sneak");
        assertEquals(0, Bukkit.getPlayer("Alex").getFireTicks());
        assertTrue(Bukkit.getPlayer("Bob").getFireTicks() > 0);

        // Clearing before each give lets the new token take the first slot.
        Bukkit.getPlayer("Steve").getInventory().clear();
        run("token give Steve shulker", "use Steve right sneak");
        assertFalse(Bukkit.getPlayer("Alex").hasPotionEffect(PotionEffectType.LEVITATION));
        assertTrue(Bukkit.getPlayer("Bob").hasPotionEffect(PotionEffectType.LEVITATION));

        Bukkit.getPlayer("Steve").getInventory().clear();
        run("token give Steve evoker", "use Steve right sneak");
        assertFalse(Bukkit.getPlayer("Alex").hasPotionEffect(PotionEffectType.WEAKNESS));
        assertTrue(Bukkit.getPlayer("Bob").hasPotionEffect(PotionEffectType.WEAKNESS));
    }

    @Test
    void withdrawTurnsLivesIntoLifeItemsAndRefusesBadAmounts() {
        // Withdrawing 2 drops lives from 10 to 8; 0, a non-number and 9, more than the 8 left, are
        // each refused with their own message.
        String out = run("join Steve", "as Steve token withdraw 2", "as Steve token withdraw 0",
                "as Steve token withdraw x", "as Steve token withdraw 9");
        assertEquals(8, lives("Steve"));
        assertEquals(2, count("Steve", plugin.getLifeManager().getLifeItemManager()::isLifeItem));
        assertTrue(out.contains("§cAmount must be greater than 0!"), out);
        assertTrue(out.contains("§cInvalid amount! Please enter a number."), out);
        assertTrue(out.contains("§cYou only have §68 §clives! Cannot withdraw §69§c."), out);

        // Withdrawing the last lives bans, with the Life items given before the kick
        run("as Steve token withdraw 8", "token unban Steve", "join Steve");
        assertEquals(10, count("Steve", plugin.getLifeManager().getLifeItemManager()::isLifeItem));
    }

    @Test
    void updateHeartsAppliesTheTokenHeartsAndCheckHealthReportsThem() {
        // The warden token must raise base max health to 40, reported as 20 hearts and as 40/40.
        String out = run("join Steve", "token give Steve warden", "as Steve token updatehearts", "as Steve token checkhealth");
        assertEquals(40.0, Bukkit.getPlayer("Steve").getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
        assertTrue(out.contains("§aHeart update complete! Current hearts: §f20 ❤"), out);
        assertTrue(out.contains("[Steve] §7Current Health: §f40/40 §c❤"), out);
        assertTrue(out.contains("[Steve] §7Highest Token: §fwarden §7(§f20 ❤§7)"), out);
    }

    @Test
    void joinAnimationSpinsAndGivesTheTokenOnlyOnTheFirstJoin() {
        // Typed before the join listener runs it: still one token
        String first = run("join Steve", "as Steve token joinanimation", "wait 100");
        assertTrue(first.contains("[Steve actionbar] §6§l» §f"), first);
        assertTrue(first.contains("[Steve] §f§lxTokenSMP §aYou've received the §6"), first);
        // The typed command and the join's own run together still leave exactly one token item.
        assertEquals(1, count("Steve", plugin.getHeartManager()::isTokenItem));

        // A second run only shows a token, with a different message, and the token count stays at
        // 1.
        String again = run("as Steve token joinanimation", "wait 60");
        assertTrue(again.contains("[Steve actionbar] §a§lSelected: §6"), again);
        assertTrue(again.contains("§aYou've been shown the §6"), again);
        assertEquals(1, count("Steve", plugin.getHeartManager()::isTokenItem));
    }

    @Test
    void reviveCardGiveHandsOutOneToSixtyFourCards() {
        // Steve is opped first; 64 cards are given, while 65 and 0 are refused.
        String out = run("join Steve", "op Steve", "as Steve token revivecard give 64",
                "as Steve token revivecard give 65", "as Steve token revivecard give 0");
        assertEquals(64, count("Steve", plugin.getReviveCardManager()::isReviveCard));
        assertTrue(out.contains("§cAmount cannot exceed 64!"), out);
        assertTrue(out.contains("§cAmount must be greater than 0!"), out);

        // What a full inventory can't take is dropped at the player's feet, tokens too
        for (int slot = 0; slot < 36; slot++) {
            Bukkit.getPlayer("Steve").getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        out = run("as Steve token revivecard give 3", "token give Steve zombie", "entities");
        // Splitting on the item line and subtracting one counts its occurrences, so there must be
        // three separate dropped cards of one each.
        assertEquals(3, out.split("item PAPER x 1 \"§x§F§F§6§B§6§B§lRevive Card\"").length - 1, out);
        assertTrue(out.contains("item PAPER x 1 \"§6Zombie Token\""), out);
    }

    @Test
    void reloadReadsTheEditedConfigAndTheNewCooldownShows() throws Exception {
        File config = new File(workDir, "plugins/xTokenSMP/config.yml");
        // The file is edited on disk before the reload: the zombie cooldown goes from 15 to 3 and
        // an indented "admin: 200" line goes to 40.
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replace("zombie: {enabled: true, cooldown: 15,", "zombie: {enabled: true, cooldown: 3,")
                .replace("      admin: 200", "      admin: 40"));

        String out = run("token reload", "join Steve", "token give Steve zombie", "inv Steve");
        assertTrue(out.contains("§aConfiguration reloaded successfully!"), out);
        // After the reload, both the token's cooldown and the lore of a freshly given zombie token
        // show 3.
        assertEquals(3, plugin.getTokenManager().getToken("zombie").getCooldown());
        assertTrue(out.contains("Cooldown: §x§F§F§F§F§F§F3 seconds"), out);
        // The admin token keeps its 200 health over any configured value
        run("token give Steve admin", "wait 20");
        assertEquals(200.0, Bukkit.getPlayer("Steve").getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
    }

    @Test
    void recipeOpensTheViewerThatGivesNothingAndUnknownTokensListTheIds() {
        // Clicking slot 11 in the recipe view is cancelled and gives nothing; an unknown id lists
        // the available token ids.
        String out = run("join Steve", "as Steve token recipe wolf", "click Steve 11", "as Steve token recipe nothing");
        assertTrue(out.contains("[Steve opened] §6§lWolf Token §7Recipe"), out);
        assertTrue(out.contains("  11: RESPAWN_ANCHOR x 20"), out);
        assertTrue(out.contains("[Steve click] slot 11 cancelled"), out);
        assertTrue(Bukkit.getPlayer("Steve").getInventory().isEmpty());
        assertTrue(out.contains("§7Available tokens: §ezombie§7, §eskeleton§7,"), out);
    }

    @Test
    void lifeGiveAndSetChangeLivesAndLifeShowsThem() {
        // Steve gives 3 of his lives to Alex, 10 to 7 and 10 to 13; Alex has no permission to set,
        // so Steve stays at 7.
        String out = run("join Steve", "join Alex", "as Steve token life give Alex 3", "as Alex token life set Steve 5");
        assertEquals(7, lives("Steve"));
        assertEquals(13, lives("Alex"));
        assertTrue(out.contains("[Alex] §cYou don't have permission to set lives!"), out);

        // From the console, set is allowed.
        out = run("token life set Steve 4", "as Steve token life");
        assertTrue(out.contains("[Steve] §7Current Token Lives: §c❤ §f4"), out);
    }

    @Test
    void unbanLiftsTheBanAndGivesOneLife() {
        // With one life left, 100 damage from Alex kills Steve and bans him by name.
        run("join Steve", "join Alex", "token life set Steve 1", "attack Alex Steve 100");
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));

        // After the unban, Steve can join again and comes back with 1 life.
        String out = run("token unban Steve", "join Steve");
        assertTrue(out.contains("§eSteve joined the game"), out);
        assertEquals(1, lives("Steve"));
    }

    @Test
    void testActionBarReachesTheLifeCommand() {
        String out = run("join Steve", "as Steve token testactionbar");
        // Only the completion message is checked.
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §aActionBar test completed!"), out);
    }
}
