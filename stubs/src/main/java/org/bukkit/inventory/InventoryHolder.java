// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
