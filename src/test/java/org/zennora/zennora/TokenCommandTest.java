package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TokenCommandTest extends ServerTestBase {

    @Test
    void helpListsCommandsAndAdminLinesOnlyForAdmins() {
        String player = run("join Steve", "as Steve token help");
        assertTrue(player.contains("[Steve] §6/token withdraw <amount>"), player);
        assertFalse(player.contains("/token give"), player);

        String console = run("token");
        assertTrue(console.contains("/token give <player> <token-name>"), console);
    }

    @Test
    void testActionBarReachesTheLifeCommand() {
        String out = run("join Steve", "as Steve token testactionbar");
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §aActionBar test completed!"), out);
    }
}
