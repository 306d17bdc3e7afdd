// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(ItemStack stack) { this(stack.type, stack.amount); if (stack.meta != null) meta = stack.meta.clone(); }
    public Material getType() { return type; }
    public void setType(Material t) { type = t; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !StandInItemMeta.isEmpty(meta); }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : StandInItemMeta.create(type); }
    /**
     * Stores any meta on a non-air item; Bukkit returns false when the meta does not suit the
     * material.
     */
    public boolean setItemMeta(ItemMeta m) {
        if (type.isAir()) return false;
        meta = m == null ? null : m.clone();
        return true;
    }
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && hasItemMeta() == o.hasItemMeta() && (!hasItemMeta() || meta.equals(o.meta));
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() {
        try { ItemStack s = (ItemStack) super.clone(); if (meta != null) s.meta = meta.clone(); return s; }
        catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
