// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;

/** Holds its ItemStacks: getItem returns the stored stack itself (changes to it show), setItem stores a copy. */
public class StandInInventory implements Inventory {
    final ItemStack[] items;
    final InventoryType type;
    final InventoryHolder holder;
    final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    StandInInventory(InventoryType type, int size, InventoryHolder holder, String title) { this.type = type; this.items = new ItemStack[size]; this.holder = holder; this.title = title; }
    int storage() { return items.length; }
    static boolean empty(ItemStack i) { return i == null || i.getType().isAir() || i.getAmount() <= 0; }
    public int getSize() { return items.length; }
    public int getMaxStackSize() { return 64; }
    public ItemStack getItem(int i) { if (empty(items[i])) items[i] = null; return items[i]; }
    public void setItem(int i, ItemStack item) { items[i] = empty(item) ? null : item.clone(); }
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack it = add[n];
            // Null, air and zero-amount stacks are skipped silently here, while CraftBukkit's
            // addItem throws IllegalArgumentException when any element is null.
            if (empty(it)) continue;
            int amount = it.getAmount(), max = Math.min(it.getMaxStackSize(), getMaxStackSize());
            for (int i = 0; i < storage() && amount > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(it) && s.getAmount() < max) { int m = Math.min(amount, max - s.getAmount()); s.setAmount(s.getAmount() + m); amount -= m; }
            }
            for (int i = 0; i < storage() && amount > 0; i++) {
                if (getItem(i) == null) { ItemStack c = it.clone(); int m = Math.min(amount, max); c.setAmount(m); items[i] = c; amount -= m; }
            }
            if (amount > 0) { ItemStack c = it.clone(); c.setAmount(amount); left.put(n, c); }
        }
        return left;
    }
    public HashMap<Integer, ItemStack> removeItem(ItemStack... rem) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < rem.length; n++) {
            ItemStack it = rem[n];
            // A null element is skipped here, while CraftBukkit's removeItem rejects null elements
            // with IllegalArgumentException.
            if (it == null) continue;
            int amount = it.getAmount();
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(it)) { int m = Math.min(amount, s.getAmount()); s.setAmount(s.getAmount() - m); amount -= m; getItem(i); }
            }
            if (amount > 0) { ItemStack c = it.clone(); c.setAmount(amount); left.put(n, c); }
        }
        return left;
    }
    public ItemStack[] getContents() { ItemStack[] c = new ItemStack[items.length]; for (int i = 0; i < c.length; i++) c[i] = getItem(i); return c; }
    public void setContents(ItemStack[] c) {
        if (c.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + c.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < c.length ? c[i] : null);
    }
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storage()); }
    public boolean contains(Material m) { return first(m) >= 0; }
    public boolean contains(ItemStack item) { return first(item) >= 0; }
    public boolean contains(Material m, int amount) { int t = 0; for (ItemStack s : getContents()) if (s != null && s.getType() == m) t += s.getAmount(); return t >= amount; }
    public boolean containsAtLeast(ItemStack item, int amount) { int t = 0; for (ItemStack s : getContents()) if (s != null && s.isSimilar(item)) t += s.getAmount(); return t >= amount; }
    public int first(Material m) { for (int i = 0; i < items.length; i++) if (getItem(i) != null && items[i].getType() == m) return i; return -1; }
    public int first(ItemStack item) { for (int i = 0; i < items.length; i++) if (getItem(i) != null && items[i].equals(item)) return i; return -1; }
    public int firstEmpty() { for (int i = 0; i < storage(); i++) if (getItem(i) == null) return i; return -1; }
    public boolean isEmpty() { for (int i = 0; i < items.length; i++) if (getItem(i) != null) return false; return true; }
    public void remove(Material m) { for (int i = 0; i < items.length; i++) if (getItem(i) != null && items[i].getType() == m) items[i] = null; }
    public void remove(ItemStack item) { for (int i = 0; i < items.length; i++) if (getItem(i) != null && items[i].equals(item)) items[i] = null; }
    public void clear(int i) { items[i] = null; }
    public void clear() { Arrays.fill(items, null); }
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
