// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;

/** Slots 0-8 hotbar, 9-35 the rest, 36-39 boots/leggings/chestplate/helmet, 40 off hand. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    int held;
    StandInPlayerInventory(StandInPlayer p) { super(InventoryType.PLAYER, 41, p, "Inventory"); }
    @Override int storage() { return 36; }
    private static ItemStack orAir(ItemStack i) { return i == null ? new ItemStack(Material.AIR, 0) : i; }
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
    public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) setItem(36 + i, a != null && i < a.length ? a[i] : null); }
    public ItemStack getHelmet() { return getItem(39); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getBoots() { return getItem(36); }
    public void setHelmet(ItemStack i) { setItem(39, i); }
    public void setChestplate(ItemStack i) { setItem(38, i); }
    public void setLeggings(ItemStack i) { setItem(37, i); }
    public void setBoots(ItemStack i) { setItem(36, i); }
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public void setItemInMainHand(ItemStack i) { setItem(held, i); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack i) { setItem(40, i); }
    public float getItemInMainHandDropChance() { return 1; }
    public void setItemInMainHandDropChance(float c) { throw new IllegalArgumentException("Cannot set drop chance for PlayerInventory"); }
    public ItemStack getItem(EquipmentSlot s) {
        return switch (s) { case HAND -> getItemInMainHand(); case OFF_HAND -> getItemInOffHand(); case FEET -> getItem(36); case LEGS -> getItem(37); case CHEST -> getItem(38); case HEAD -> getItem(39); };
    }
    public void setItem(EquipmentSlot s, ItemStack i) {
        setItem(switch (s) { case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39; }, i);
    }
    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int s) { if (s < 0 || s > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive"); held = s; }
    @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
}
