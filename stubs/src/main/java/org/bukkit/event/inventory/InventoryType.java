// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.inventory;

/**
 * Bukkit has more types.
 */
public enum InventoryType {
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"), WORKBENCH(10, "Crafting"), ANVIL(3, "Repairing");
    private final int size;
    private final String title;
    InventoryType(int size, String title) { this.size = size; this.title = title; }
    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }
}
