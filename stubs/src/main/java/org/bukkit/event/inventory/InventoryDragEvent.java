// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.inventory;

import java.util.*;
import org.bukkit.inventory.*;

/**
 * Holds only the slot items; Bukkit's event also holds cursor items and a DragType.
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) { super(view); this.newItems = newItems; }
    public Map<Integer, ItemStack> getNewItems() { return Collections.unmodifiableMap(newItems); }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
    public Set<Integer> getInventorySlots() { Set<Integer> s = new HashSet<>(); for (int r : newItems.keySet()) s.add(getView().convertSlot(r)); return s; }
}
