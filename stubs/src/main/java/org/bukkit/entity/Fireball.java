// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface Fireball extends Projectile {
    void setDirection(Vector direction);
    Vector getDirection();
    void setYield(float yield);
    float getYield();
    void setIsIncendiary(boolean incendiary);
    boolean isIncendiary();
}
