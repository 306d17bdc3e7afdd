/*
 * Boots a fresh Console in a per-test temporary folder before each test and stops it after each
 * one, loading and enabling the plugin and keeping a handle to it. Console output goes to a byte
 * buffer, so run can feed console lines and return only what those lines printed.
 */
package org.zennora.zennora;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.standin.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plugin on the stand-in server as the start does, and drives it with console lines
 */
public abstract class ServerTestBase {
    @TempDir
    protected File workDir;
    protected Console console;
    protected XTokenSMP plugin;
    private ByteArrayOutputStream buffer;

    @BeforeEach
    void startServer() {
        start();
    }

    @AfterEach
    void stopServer() {
        console.stop();
    }

    protected void start() {
        buffer = new ByteArrayOutputStream();
        // Autoflush is on, so each printed line reaches the buffer before run reads it back.
        console = new Console(workDir, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        console.loadPlugin(getClass().getClassLoader());
        console.enablePlugins();
        plugin = (XTokenSMP) console.getPlugin("xTokenSMP");
    }

    protected void restart() {
        // The new start reuses workDir and replaces console, buffer and plugin.
        console.stop();
        start();
    }

    protected int lives(String name) {
        return plugin.getLifeManager().getPlayerLives(Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    // Runs the lines and returns what they printed
    protected String run(String... lines) {
        buffer.reset();
        for (String line : lines) {
            console.run(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
