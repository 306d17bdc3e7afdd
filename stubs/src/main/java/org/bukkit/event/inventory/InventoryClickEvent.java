// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot, slot;
    private final ClickType click;
    private ItemStack current;
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view); this.rawSlot = rawSlot; this.slot = view.convertSlot(rawSlot); this.click = click; this.current = view.getItem(rawSlot);
    }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    /**
     * Returns the item taken when the event was built; Bukkit reads the view's slot again on each
     * call.
     */
    public ItemStack getCurrentItem() { return current; }
    public void setCurrentItem(ItemStack item) { current = item; getView().setItem(rawSlot, item); }
}
