// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    /**
     * Only LUCK is defined here, unlike Bukkit, which defines every vanilla enchantment.
     */
    public static final Enchantment LUCK = new Enchantment("luck_of_the_sea", "LUCK", 3);
    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;
    private Enchantment(String key, String name, int maxLevel) { this.key = NamespacedKey.minecraft(key); this.name = name; this.maxLevel = maxLevel; }
    public NamespacedKey getKey() { return key; }
    public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }
    @Override public String toString() { return "Enchantment[" + key + ", " + name + "]"; }
}
