// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    float getItemInMainHandDropChance();
    void setItemInMainHandDropChance(float chance);
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
}
