// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    void setCritical(boolean critical);
    boolean isCritical();
    void setPickupStatus(PickupStatus status);
    PickupStatus getPickupStatus();
    void setDamage(double damage);
    double getDamage();
}
