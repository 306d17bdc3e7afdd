/*
 * Runs the rarity admin commands as the console and checks their output and the resulting
 * RarityManager state. This covers creating, assigning, listing, stats, test spins, removal and
 * reload, plus the permission refusal for a non-op player.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RarityCommandTest extends ServerTestBase {

    @Test
    void rarityCommandsManageRaritiesForAdminsOnly() {
        // Steve is not op, so even listing rarities is refused.
        String denied = run("join Steve", "as Steve rarity list");
        assertTrue(denied.contains("[Steve] §cYou don't have permission to use this command!"), denied);

        // Creating "shiny" takes a key, a display name, a colour, weight 5 and a display format;
        // {rarity} is replaced by the name in the token lore.
        String out = run("rarity create shiny Shiny &b 5 &b✦ {rarity}", "rarity assign zombie shiny", "rarity list",
                "rarity info shiny", "rarity stats", "rarity test 10", "token give Steve zombie", "inv Steve");
        assertTrue(out.contains("§7- §fshiny: §bShiny §7(Weight: 5.0)"), out);
        assertTrue(out.contains("§eAssigned Tokens: §f1"), out);
        assertTrue(out.contains("§7- shiny (Shiny): Weight 5.0, Tokens: 1"), out);
        assertTrue(out.contains("\"§6Zombie Token\" lore=[, §b✦ Shiny,"), out);
        int spins = 0;
        // This adds up the count printed for each rarity by "rarity test 10"; the counts must
        // total the 10 spins asked for.
        for (Matcher m = Pattern.compile("§7- §f\\w+: §e(\\d+) §7\\(").matcher(out); m.find(); ) spins += Integer.parseInt(m.group(1));
        assertEquals(10, spins, out);

        // After "shiny" is removed, zombie returns to the default Common. Removing mythic deletes
        // it outright.
        run("rarity remove shiny", "rarity remove mythic");
        assertEquals("Common", plugin.getRarityManager().getTokenRarity("zombie").getDisplayName());
        assertNull(plugin.getRarityManager().getRarity("mythic"));

        // Removing the default rarity hands its tokens to a rarity that is left
        run("rarity remove common");
        assertEquals("Uncommon", plugin.getRarityManager().getTokenRarity("zombie").getDisplayName());

        // Reload rebuilds the rarities from the config, which has six. The shiny rarity created by
        // command is not among them.
        run("rarity reload");
        assertEquals(6, plugin.getRarityManager().getAllRarities().size());
    }
}
