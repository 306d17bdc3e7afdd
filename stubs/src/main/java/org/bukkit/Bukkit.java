// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server here, unlike Bukkit, which throws if a server is already set.
     */
    public static void setServer(Server s) { server = s; }
    public static Logger getLogger() { return server.getLogger(); }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
    public static boolean addRecipe(Recipe r) { return server.addRecipe(r); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static Inventory createInventory(InventoryHolder h, int size, String title) { return server.createInventory(h, size, title); }
    public static Inventory createInventory(InventoryHolder h, InventoryType type) { return server.createInventory(h, type); }
    public static Inventory createInventory(InventoryHolder h, InventoryType type, String title) { return server.createInventory(h, type, title); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static boolean dispatchCommand(CommandSender s, String line) { return server.dispatchCommand(s, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
