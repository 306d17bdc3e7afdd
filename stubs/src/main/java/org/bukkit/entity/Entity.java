// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public interface Entity {
    Location getLocation();
    Location getLocation(Location loc);
    World getWorld();
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    String getName();
    Server getServer();
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean flag);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean teleport(Location location);
    boolean teleport(Entity destination);
    List<Entity> getNearbyEntities(double x, double y, double z);
    void remove();
    boolean isDead();
    boolean isValid();
    boolean isOnGround();
    int getFireTicks();
    void setFireTicks(int ticks);
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    boolean isGlowing();
    void setGlowing(boolean flag);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isSilent();
    void setSilent(boolean flag);
    void setPersistent(boolean persistent);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean removeScoreboardTag(String tag);
    EntityDamageEvent getLastDamageCause();
    void setLastDamageCause(EntityDamageEvent event);
    PersistentDataContainer getPersistentDataContainer();
    void setMetadata(String key, MetadataValue value);
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
    void removeMetadata(String key, Plugin owner);
}
