// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

public interface Pillager extends Mob {
}
