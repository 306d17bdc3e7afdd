// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
