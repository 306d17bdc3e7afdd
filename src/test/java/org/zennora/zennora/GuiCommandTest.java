/*
 * Drives the plugin through ServerTestBase's scripted commands and checks the text output and the
 * open inventory. The first test opens the tokens menu and follows a click into a token's recipe
 * view. The second checks that the cooldown command is admin-only and switches a player's
 * cooldowns off and back on.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

class GuiCommandTest extends ServerTestBase {

    @Test
    void tokensGuiShowsTheTokensAndAClickOpensThatTokensRecipe() {
        // Slot 27 lies outside the menu's top inventory, so it is a click in the player's own
        // inventory. Slot 10 holds the Wolf Token.
        String out = run("join Steve", "as Steve tokens", "click Steve 27", "click Steve 10");
        assertTrue(out.contains("[Steve opened] §6§lTokens §7- Click for Recipe"), out);
        // The click on the player's own inventory below opened nothing
        assertEquals(1, out.split("Recipe Viewer").length - 1, out);
        assertTrue(out.contains("  10: PAPER x 1 \"§6Wolf Token\""), out);

        // The recipe view must still be open after the script ends. Slot 11 of its top inventory
        // shows the wolf centre ingredient, a respawn anchor.
        InventoryView view = Bukkit.getPlayer("Steve").getOpenInventory();
        assertEquals("§6§lWolf Token §7Recipe", view.getTitle());
        assertEquals(Material.RESPAWN_ANCHOR, view.getTopInventory().getItem(11).getType());
        // The menu clicks must not move any item into Steve's inventory.
        assertTrue(Bukkit.getPlayer("Steve").getInventory().isEmpty());
    }

    @Test
    void cooldownTogglesTokenCooldownsForThatPlayer() {
        // Alex is refused, and only the console toggle counts, so with cooldowns off both uses
        // summon the horde.
        String out = run("join Steve", "join Alex", "as Alex cooldown Steve", "cooldown Steve", "token give Steve zombie",
                "use Steve right sneak", "use Steve right sneak");
        assertTrue(out.contains("[Alex] §f§lxTokenSMP §cYou don't have permission to use this command!"), out);
        assertEquals(2, out.split("Undead Horde §ahas risen!").length - 1, out);

        // Toggling again turns cooldowns back on. The second use then falls inside the 15-second
        // cooldown and summons nothing.
        out = run("cooldown Steve", "use Steve right sneak", "use Steve right sneak");
        assertTrue(out.contains("§aToken cooldowns enabled for §6Steve§a!"), out);
        assertEquals(1, out.split("Undead Horde §ahas risen!").length - 1, out);
    }
}
