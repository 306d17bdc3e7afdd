// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    LivingEntity getOwner();
    void setOwner(LivingEntity owner);
}
