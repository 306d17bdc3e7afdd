// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

import java.util.*;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    UUID getUID();
    Location getSpawnLocation();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location location);
    Block getHighestBlockAt(Location location);
    int getMinHeight();
    int getMaxHeight();
    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<Entity> filter);
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    Entity spawnEntity(Location loc, EntityType type);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location loc);
    LightningStrike strikeLightningEffect(Location loc);
    boolean createExplosion(Location loc, float power);
    boolean createExplosion(Location loc, float power, boolean setFire);
    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);
    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Entity entity, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    <T> void spawnParticle(Particle particle, Location location, int count, T data);
    void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz);
    <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, T data);
    void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data);
    void spawnParticle(Particle particle, double x, double y, double z, int count);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra);
    long getTime();
    void setTime(long time);
    long getFullTime();
}
