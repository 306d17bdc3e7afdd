/*
 * Checks that a carried warden token raises max health to 40 and that, after a PvP kill, it falls
 * back to 20.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class HeartTest extends ServerTestBase {

    private double maxHealth(String name) {
        return Bukkit.getPlayer(name).getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    @Test
    void maxHealthFollowsTheStrongestTokenCarried() {
        // The 20-tick wait gives the heart update time to run after the token is given.
        run("join Steve", "join Alex", "token give Steve warden", "wait 20");
        assertEquals(40.0, maxHealth("Steve"));

        run("attack Alex Steve 100", "wait 20");
        assertEquals(20.0, maxHealth("Steve"));
    }
}
