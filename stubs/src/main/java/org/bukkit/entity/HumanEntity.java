// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    void setCooldown(org.bukkit.Material material, int ticks);
    int getCooldown(org.bukkit.Material material);
    boolean hasCooldown(org.bukkit.Material material);
}
