// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;
    protected InventoryEvent(InventoryView transaction) { this.transaction = transaction; }
    public Inventory getInventory() { return transaction.getTopInventory(); }
    public InventoryView getView() { return transaction; }
    public java.util.List<org.bukkit.entity.HumanEntity> getViewers() { return transaction.getTopInventory().getViewers(); }
}
