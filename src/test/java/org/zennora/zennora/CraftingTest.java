package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A token needs every grid cell filled in its exact amount.
 */
class CraftingTest extends ServerTestBase {

    // The wolf recipe: Netherite Ingot corners, 8 Diamond Blocks on each side, the centre as given
    private static String wolfGrid(String corner, String side, String centre) {
        // Cells go row by row, so the centre is the fifth of the nine.
        return "craft Steve " + String.join(" ", corner, side, corner, side, centre, side, corner, side, corner);
    }

    @Test
    void tokenIsCraftedOnlyFromItsRecipeInExactAmounts() {
        // Each grid misses in one cell: a centre of 19 instead of 20, a side of 1 instead of 8, or
        // a corner of 2 instead of 1.
        String wrong = run("join Steve", wolfGrid("NETHERITE_INGOT", "DIAMOND_BLOCK:8", "RESPAWN_ANCHOR:19"),
                wolfGrid("NETHERITE_INGOT", "DIAMOND_BLOCK", "RESPAWN_ANCHOR:20"),
                wolfGrid("NETHERITE_INGOT:2", "DIAMOND_BLOCK:8", "RESPAWN_ANCHOR:20"));
        assertEquals(3, wrong.split("\\[Steve craft\\] no result").length - 1, wrong);
        // One iron block is short of the Snow Golem's 20, also where it stands in for the Ravager's heavy core
        assertTrue(run(wolfGrid("NETHERITE_INGOT", "DIAMOND_BLOCK:8", "IRON_BLOCK")).contains("[Steve craft] no result"));

        String out = run(wolfGrid("NETHERITE_INGOT", "DIAMOND_BLOCK:8", "RESPAWN_ANCHOR:20"));
        // A good craft empties all nine cells and yields exactly one wolf token.
        assertTrue(out.contains("[Steve craft] grid: - - - - - - - - -"), out);
        String inv = run("inv Steve");
        assertEquals(1, inv.split("token_id=wolf").length - 1, inv);
    }
}
