// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;

/** A workbench: slot 0 the result, 1-9 the grid. */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    Recipe recipe;
    StandInCraftingInventory(InventoryHolder holder) { super(InventoryType.WORKBENCH, 10, holder, "Crafting"); }
    @Override int storage() { return 0; }
    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack r) { setItem(0, r); }
    public ItemStack[] getMatrix() { ItemStack[] m = new ItemStack[9]; for (int i = 0; i < 9; i++) m[i] = getItem(i + 1); return m; }
    public void setMatrix(ItemStack[] m) {
        if (m.length > 9) throw new IllegalArgumentException("Invalid inventory size (" + m.length + "); expected 9 or less");
        for (int i = 0; i < 9; i++) setItem(i + 1, i < m.length ? m[i] : null);
    }
    public Recipe getRecipe() { return recipe; }
}
