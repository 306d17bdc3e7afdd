// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;
    public CraftItemEvent(Recipe recipe, InventoryView view, int rawSlot, ClickType click) { super(view, rawSlot, click); this.recipe = recipe; }
    public Recipe getRecipe() { return recipe; }
    @Override public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
