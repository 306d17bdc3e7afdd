/*
 * Checks the life system end to end: a PvP kill costs a life and drops items, the last life bans,
 * a revive card brings back a banned player, the action bar can be toggled, tokens survive
 * non-player deaths, and a life item adds a life.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class LifeTest extends ServerTestBase {

    private UUID uuid(String name) {
        return Bukkit.getPlayer(name).getUniqueId();
    }

    @Test
    void pvpKillCostsALifeAndDropsALifeItem() {
        // An attack of 100 kills Steve. The "entities" command lists dropped items, where the life
        // item shows up.
        String out = run("join Steve", "join Alex", "attack Alex Steve 100", "entities");
        assertEquals(9, lives("Steve"));
        assertEquals(10, lives("Alex"));
        assertTrue(out.contains("[Alex] §a§lKill!"), out);
        assertTrue(out.contains("[Steve] §c§l- 1 Life! §7Total: §f9"), out);
        assertTrue(out.contains("life_item=1"), out);
    }

    @Test
    void killAtOneLifeBansOnceAndDropsOneReviveCard() {
        // Starting at one life, the kill bans Steve. The later join is refused because the ban is
        // still in place.
        String out = run("join Steve", "join Alex", "token life set Steve 1", "attack Alex Steve 100", "entities", "join Steve");
        assertTrue(out.contains("[Steve] §c§l- 1 Life! §7You are now banned."), out);
        assertTrue(out.contains("[Steve kicked] §c§lYou have been banned!"), out);
        assertTrue(out.contains("[Steve refused]"), out);
        // Exactly one revive card is dropped, so the ban path must not drop two.
        assertEquals(1, out.split("Revive Card\" lore").length - 1, out);
    }

    @Test
    void reviveCardOpensRevivalGuiAndRevivesABannedPlayer() {
        // Alex is op only while giving himself the card, so the revival that follows runs without
        // op.
        run("join Steve", "join Alex", "token life set Steve 1", "attack Alex Steve 100", "op Alex",
                "as Alex token revivecard give 1", "deop Alex");
        // Right-clicking the card opens the revival menu. Slot 0 holds Steve's entry, tagged
        // owner=Steve.
        String out = run("use Alex right", "click Alex 0", "inv Alex", "join Steve");
        assertTrue(out.contains("[Alex opened] §x§F§F§6§B§6§B§lRevival System"), out);
        assertTrue(out.contains("owner=Steve"), out);
        assertTrue(out.contains("has been successfully revived by"), out);
        assertFalse(out.contains("Revive Card\" lore"), out);
        // Reviving costs Alex one of his 10 lives and gives Steve 1 life, and the card is used up.
        assertEquals(9, lives("Alex"));
        assertEquals(1, lives("Steve"));
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));
    }

    @Test
    void lifeActionBarUpdatesEverySecondUntilToggledOff() {
        // The 30-tick wait lets the first display run before the lives change.
        run("join Steve", "wait 30");
        plugin.getLifeManager().setPlayerLives(uuid("Steve"), 7);
        assertTrue(run("wait 20").contains("[Steve actionbar] §b§lLife §c❤ §77"));

        run("as Steve token togglelife");
        plugin.getLifeManager().setPlayerLives(uuid("Steve"), 5);
        // While toggled off, no display shows the new count of 5, and the setting holds across a
        // quit and rejoin.
        assertFalse(run("wait 40").contains("§75"));
        assertFalse(run("quit Steve", "join Steve", "wait 40").contains("§75"));

        run("as Steve token togglelife");
        assertTrue(run("wait 20").contains("[Steve actionbar] §b§lLife §c❤ §75"));
    }

    @Test
    void tokensAreKeptAndReturnedOnADeathNotCausedByAPlayer() {
        // Two seconds on the death screen, then respawned
        run("join Steve", "token give Steve zombie", "damage Steve FALL 100", "wait 40", "respawn Steve", "wait 20");
        assertTrue(run("inv Steve").contains("token_id=zombie"));
        assertFalse(run("entities").contains("token_id=zombie"));
        assertEquals(10, lives("Steve"));

        // Left while dead, respawned on the next join
        run("token give Steve pig", "damage Steve FALL 100", "quit Steve", "wait 20", "join Steve", "respawn Steve", "wait 20");
        assertTrue(run("inv Steve").contains("token_id=pig"));
    }

    @Test
    void rightClickWithALifeItemAddsALife() {
        // Withdrawing turns one life into an item, taking Steve from 10 to 9.
        run("join Steve", "as Steve token withdraw 1");
        assertEquals(9, lives("Steve"));

        String out = run("use Steve right");
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §a§l+ 1 Life! §7Total: §f10"), out);
        assertEquals(10, lives("Steve"));
        // The right-click uses up the life item, leaving the main hand empty.
        assertTrue(Bukkit.getPlayer("Steve").getInventory().getItemInMainHand().getType().isAir());
    }
}
