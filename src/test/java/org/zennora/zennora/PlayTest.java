package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.Console;
import org.bukkit.standin.StandInPluginManager;
import org.bukkit.standin.StandInScheduler;
import org.junit.jupiter.api.Test;

class PlayTest extends ServerTestBase {

    /** Stands in for WorldGuard and GriefPrevention: only their names matter */
    public static class ProtectionPlugin extends JavaPlugin {
    }

    /**
     * This is the file the plugin saves lives to. Tests delete it first, so reading a value back
     * proves that a save happened.
     */
    private File livesFile() {
        return new File(workDir, "plugins/xTokenSMP/lives.yml");
    }

    /**
     * The file is read directly from disk, which avoids the plugin's in-memory lives.
     */
    private int savedLives(String name) {
        return YamlConfiguration.loadConfiguration(livesFile()).getInt("lives." + Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    /**
     * This counts occurrences of token_id= in the inventory dump, so each token item counts once.
     */
    private int tokens(String name) {
        return run("inv " + name).split("token_id=").length - 1;
    }

    @Test
    void firstJoinSetsUpLivesAndGivesOneTokenOnce() {
        // The default is changed before the first join, so the first join must pick up 7 rather
        // than 10.
        plugin.getConfig().set("life-system.default-lives", 7);
        String out = run("join Steve", "wait 100");
        assertEquals(7, savedLives("Steve"));
        assertTrue(out.contains("[Steve actionbar] §b§lLife §c❤ §77"), out);
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §aYou've received the §6"), out);
        assertEquals(1, tokens("Steve"));

        // On a rejoin the player gets no second welcome token and the token count stays at one.
        out = run("quit Steve", "join Steve", "wait 100");
        assertFalse(out.contains("You've received the"), out);
        assertEquals(1, tokens("Steve"));
    }

    @Test
    void adminTokenMakesOpWhileCarriedAndTakesItBack() {
        // Carrying the admin token makes Steve op after the next check, 20 ticks later.
        run("join Steve", "token give Steve admin", "wait 20");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isOp());

        run("quit Steve");
        assertFalse(Bukkit.getOfflinePlayer("Steve").isOp());

        run("join Steve", "wait 20");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isOp());
        // Clearing the inventory directly, not through a command, is still noticed by the next
        // periodic check, which removes op.
        Bukkit.getPlayer("Steve").getInventory().clear();
        run("wait 20");
        assertFalse(Bukkit.getOfflinePlayer("Steve").isOp());
    }

    @Test
    void quitSavesLivesAndStopsDisplays() {
        run("join Steve", "token give Steve pig", "wait 100");
        // The task count is taken before the ability use, so the cooldown display started by the
        // use has to end on quit for the count to match again.
        int tasks = ((StandInScheduler) Bukkit.getScheduler()).pending();
        // Lives are set to 4 after the snapshot; the save on quit must write this value.
        run("use Steve right sneak", "token life set Steve 4");
        livesFile().delete();

        String out = run("quit Steve", "wait 40");
        assertFalse(out.contains("[Steve actionbar]"), out);
        assertEquals(4, savedLives("Steve"));
        // The cooldown bar's task ends too
        assertEquals(tasks, ((StandInScheduler) Bukkit.getScheduler()).pending());
    }

    @Test
    void enableChecksVersionFindsProtectionPluginsRegistersRecipesAndStopSavesLives() throws Exception {
        // Steve's 4 lives exist only in memory once the file is deleted. Finding them after the
        // restart proves the stop path saved them.
        run("join Steve", "token life set Steve 4", "quit Steve");
        livesFile().delete();
        console.stop();

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The new console writes its log into a buffer so the startup messages can be checked.
        console = new Console(workDir, new PrintStream(log, true, StandardCharsets.UTF_8));
        // Each fake plugin is loaded from a small plugin.yml that names it, before xTokenSMP is
        // loaded, so it is already present when xTokenSMP is enabled.
        for (String name : new String[] {"WorldGuard", "GriefPrevention"}) {
            String yml = "name: " + name + "\nversion: 1\nmain: " + ProtectionPlugin.class.getName() + "\n";
            ((StandInPluginManager) console.getServer().getPluginManager())
                    .load(getClass().getClassLoader(), new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)));
        }
        console.loadPlugin(getClass().getClassLoader());
        console.enablePlugins();
        plugin = (XTokenSMP) console.getPlugin("xTokenSMP");

        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[xTokenSMP] INFO Applying compatibility fixes for Minecraft 1.20.4"), out);
        assertFalse(out.contains("unsupported version"), out);
        assertTrue(out.contains("WorldGuard detected") && out.contains("GriefPrevention detected"), out);
        // Every token except admin must have a recipe registered under the key <id>_token_recipe.
        for (String id : plugin.getTokenManager().getAllTokenIds()) {
            if (!id.equals("admin")) {
                assertNotNull(Bukkit.getRecipe(new NamespacedKey(plugin, id + "_token_recipe")), id);
            }
        }
        assertEquals(4, lives("Steve"));
    }
}
