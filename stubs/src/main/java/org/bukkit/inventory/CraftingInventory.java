// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();
    ItemStack[] getMatrix();
    void setResult(ItemStack result);
    void setMatrix(ItemStack[] contents);
    Recipe getRecipe();
}
