// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

public interface Bee extends Mob {
    int getAnger();
    void setAnger(int anger);
}
