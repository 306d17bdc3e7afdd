// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;
    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) { this.top = top; this.bottom = bottom; this.player = player; this.title = title; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public String getTitle() { return title; }
    public String getOriginalTitle() { return title; }
    public int countSlots() { return top.getSize() + bottom.getSize(); }
    public Inventory getInventory(int rawSlot) { return rawSlot < 0 ? null : rawSlot < top.getSize() ? top : bottom; }
    /**
     * Only subtracts the top size; Bukkit also reorders the bottom slots so that player-inventory
     * raw slots map to hotbar and storage indexes.
     */
    public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }
    public ItemStack getItem(int rawSlot) { Inventory i = getInventory(rawSlot); return i == null ? null : i.getItem(convertSlot(rawSlot)); }
    public void setItem(int rawSlot, ItemStack item) { Inventory i = getInventory(rawSlot); if (i != null) i.setItem(convertSlot(rawSlot), item); }
    public void close() { player.closeInventory(); }
}
