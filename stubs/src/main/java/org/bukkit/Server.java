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

public interface Server {
    Logger getLogger();
    String getName();
    String getVersion();
    String getBukkitVersion();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    BanList getBanList(BanList.Type type);
    boolean addRecipe(Recipe r);
    boolean removeRecipe(NamespacedKey key);
    Recipe getRecipe(NamespacedKey key);
    Inventory createInventory(InventoryHolder h, int size, String title);
    Inventory createInventory(InventoryHolder h, InventoryType type);
    Inventory createInventory(InventoryHolder h, InventoryType type, String title);
    World getWorld(String name);
    List<World> getWorlds();
    boolean dispatchCommand(CommandSender s, String line);
    ConsoleCommandSender getConsoleSender();
}
