// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Omits Bukkit members such as getPluginLoader, setNaggable and getDefaultWorldGenerator.
 */
public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    PluginDescriptionFile getDescription();
    Server getServer();
    File getDataFolder();
    Logger getLogger();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void reloadConfig();
    InputStream getResource(String name);
    boolean isEnabled();
    void onEnable();
    void onDisable();
    void onLoad();
}
