// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    void setFuseTicks(int ticks);
    int getFuseTicks();
    void setSource(Entity source);
    Entity getSource();
    void setYield(float yield);
    float getYield();
}
