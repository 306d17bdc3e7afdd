// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.*;
import java.util.function.Predicate;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.*;
import org.bukkit.util.Vector;

/** A flat world: GRASS_BLOCK at y=63, STONE below (down to -64), air above; setType changes stick. */
public final class StandInWorld implements World {
    private final StandInServer server;
    private final UUID uid = UUID.nameUUIDFromBytes("world".getBytes());
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    final Set<StandInEntity> entities = new LinkedHashSet<>();
    private long time;

    StandInWorld(StandInServer server) { this.server = server; }

    Material typeAt(int x, int y, int z) {
        Material m = changed.get(List.of(x, y, z));
        if (m != null) return m;
        return y >= 64 || y < -64 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : Material.STONE;
    }
    void setType(int x, int y, int z, Material m) { changed.put(List.of(x, y, z), m); }
    List<StandInEntity> all() {
        List<StandInEntity> l = new ArrayList<>(server.online);
        l.addAll(entities);
        return l;
    }
    void tick() {
        time++;
        for (StandInEntity e : all()) e.tick();
    }
    Entity add(Location l, EntityType t) {
        if (t == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn a player");
        Location at = l.clone(); at.setWorld(this);
        Entity e = StandInEntity.create(server, t, at);
        entities.add(StandInEntity.of(e));
        return e;
    }

    public String getName() { return "world"; }
    public UUID getUID() { return uid; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public int getHighestBlockYAt(int x, int z) {
        int top = 63;
        for (List<Integer> k : changed.keySet()) if (k.get(0) == x && k.get(2) == z) top = Math.max(top, k.get(1));
        for (int y = top; y > -64; y--) if (!typeAt(x, y, z).isAir()) return y;
        return -64;
    }
    public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    public Block getHighestBlockAt(Location l) { return getBlockAt(l.getBlockX(), getHighestBlockYAt(l), l.getBlockZ()); }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public List<Entity> getEntities() { List<Entity> l = new ArrayList<>(); for (StandInEntity e : all()) l.add(e.self); return l; }
    public List<LivingEntity> getLivingEntities() { List<LivingEntity> l = new ArrayList<>(); for (StandInEntity e : all()) if (e.self instanceof LivingEntity le) l.add(le); return l; }
    public List<Player> getPlayers() { return new ArrayList<>(server.online); }
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) { return getNearbyEntities(l, x, y, z, null); }
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : all()) {
            double w = e.width() / 2;
            Location p = e.loc;
            if (p.getX() + w >= l.getX() - x && p.getX() - w <= l.getX() + x && p.getY() + e.height() >= l.getY() - y && p.getY() <= l.getY() + y
                && p.getZ() + w >= l.getZ() - z && p.getZ() - w <= l.getZ() + z && (filter == null || filter.test(e.self))) out.add(e.self);
        }
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location l, Class<T> c) {
        for (EntityType t : EntityType.values()) if (t.getEntityClass() == c) return (T) add(l, t);
        for (EntityType t : EntityType.values()) if (t != EntityType.PLAYER && c.isAssignableFrom(t.getEntityClass())) return (T) add(l, t);
        throw new IllegalArgumentException("Cannot spawn an entity for " + c.getName());
    }
    public Entity spawnEntity(Location l, EntityType t) { return add(l, t); }
    public Item dropItem(Location l, ItemStack i) {
        if (i == null || i.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        Item e = (Item) add(l, EntityType.DROPPED_ITEM);
        e.setItemStack(i.clone());
        return e;
    }
    /**
     * Bukkit drops the item at a small random offset from the location, but this stub drops it
     * exactly where dropItem would.
     */
    public Item dropItemNaturally(Location l, ItemStack i) { return dropItem(l, i); }
    public LightningStrike strikeLightning(Location l) {
        LightningStrike s = (LightningStrike) add(l, EntityType.LIGHTNING);
        for (Entity e : getNearbyEntities(l, 3, 6, 3)) {
            StandInEntity se = StandInEntity.of(e);
            if (se != null && se.living()) { se.applyDamage(new EntityDamageByEntityEvent(s, e, DamageCause.LIGHTNING, 5)); if (se.fireTicks < 160) se.fireTicks = 160; }
        }
        return s;
    }
    public LightningStrike strikeLightningEffect(Location l) { LightningStrike s = (LightningStrike) add(l, EntityType.LIGHTNING); StandInEntity.of(s).props.put("Effect", true); return s; }
    public boolean createExplosion(Location l, float power) { return createExplosion(l, power, false, true, null); }
    public boolean createExplosion(Location l, float power, boolean fire) { return createExplosion(l, power, fire, true, null); }
    public boolean createExplosion(Location l, float power, boolean fire, boolean breakBlocks) { return createExplosion(l, power, fire, breakBlocks, null); }
    /** Hurts living entities nearby (vanilla's formula without block exposure); breaks no blocks. */
    public boolean createExplosion(Location l, float power, boolean fire, boolean breakBlocks, Entity source) {
        double r = power * 2;
        for (Entity e : getNearbyEntities(l, r, r, r)) {
            StandInEntity se = StandInEntity.of(e);
            if (se == null || !se.living()) continue;
            double d = se.loc.distance(l) / r;
            if (d > 1) continue;
            double impact = 1 - d, dmg = (impact * impact + impact) / 2 * 7 * r + 1;
            se.applyDamage(source != null ? new EntityDamageByEntityEvent(source, e, DamageCause.ENTITY_EXPLOSION, dmg) : new EntityDamageEvent(e, DamageCause.BLOCK_EXPLOSION, dmg));
        }
        // The fire flag is ignored and the result is always true, whereas Bukkit returns false
        // when the explosion is cancelled.
        return true;
    }
    public RayTraceResult rayTraceBlocks(Location s, Vector d, double max) { return rayTraceBlocks(s, d, max, FluidCollisionMode.NEVER, false); }
    public RayTraceResult rayTraceBlocks(Location s, Vector d, double max, FluidCollisionMode mode) { return rayTraceBlocks(s, d, max, mode, false); }
    public RayTraceResult rayTraceBlocks(Location s, Vector dir, double max, FluidCollisionMode mode, boolean ignorePassable) {
        Vector d = dir.clone().normalize(), p = s.toVector();
        int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
        // The ray is sampled every 0.05 blocks rather than traced exactly against block shapes as
        // Bukkit does, so a ray can pass a block corner without a hit. The reported hit position
        // is the sample point inside the block, not the point where the ray meets the face.
        for (double t = 0; t <= max; t += 0.05) {
            Vector q = p.clone().add(d.clone().multiply(t));
            int x = q.getBlockX(), y = q.getBlockY(), z = q.getBlockZ();
            if (x == lx && y == ly && z == lz) continue;
            Block b = getBlockAt(x, y, z);
            Material m = b.getType();
            boolean hit = !m.isAir() && (!b.isLiquid() || mode != FluidCollisionMode.NEVER) && (!ignorePassable || !b.isPassable());
            if (hit) {
                BlockFace f = lx == Integer.MIN_VALUE ? BlockFace.SELF : x > lx ? BlockFace.WEST : x < lx ? BlockFace.EAST : y > ly ? BlockFace.DOWN : y < ly ? BlockFace.UP : z > lz ? BlockFace.NORTH : BlockFace.SOUTH;
                return new RayTraceResult(q, b, f, null);
            }
            lx = x; ly = y; lz = z;
        }
        return null;
    }
    public RayTraceResult rayTraceEntities(Location s, Vector d, double max) { return rayTraceEntities(s, d, max, 0, null); }
    public RayTraceResult rayTraceEntities(Location s, Vector d, double max, double size) { return rayTraceEntities(s, d, max, size, null); }
    public RayTraceResult rayTraceEntities(Location s, Vector dir, double max, double size, Predicate<Entity> filter) {
        Vector d = dir.clone().normalize(), o = s.toVector();
        StandInEntity best = null; double bt = Double.MAX_VALUE;
        for (StandInEntity e : all()) {
            if (filter != null && !filter.test(e.self)) continue;
            double w = e.width() / 2 + size;
            double[] lo = {e.loc.getX() - w, e.loc.getY() - size, e.loc.getZ() - w}, hi = {e.loc.getX() + w, e.loc.getY() + e.height() + size, e.loc.getZ() + w};
            double[] or = {o.getX(), o.getY(), o.getZ()}, dv = {d.getX(), d.getY(), d.getZ()};
            double t0 = 0, t1 = max;
            for (int i = 0; i < 3 && t0 <= t1; i++) {
                if (Math.abs(dv[i]) < 1e-9) { if (or[i] < lo[i] || or[i] > hi[i]) t0 = Double.MAX_VALUE; continue; }
                double a = (lo[i] - or[i]) / dv[i], b = (hi[i] - or[i]) / dv[i];
                t0 = Math.max(t0, Math.min(a, b)); t1 = Math.min(t1, Math.max(a, b));
            }
            if (t0 <= t1 && t0 < bt) { bt = t0; best = e; }
        }
        // The hit block face is always null here, whereas Bukkit reports which face of the
        // entity's bounding box was hit.
        return best == null ? null : new RayTraceResult(o.clone().add(d.clone().multiply(bt)), null, null, best.self);
    }
    /**
     * These sound and particle methods do nothing in this stub; Bukkit sends them to nearby
     * players.
     */
    public void playSound(Location l, Sound s, float v, float p) { }
    public void playSound(Entity e, Sound s, float v, float p) { }
    public void spawnParticle(Particle p, Location l, int c) { }
    public <T> void spawnParticle(Particle p, Location l, int c, T data) { }
    public void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz) { }
    public <T> void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz, T data) { }
    public void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz, double extra) { }
    public <T> void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz, double extra, T data) { }
    public void spawnParticle(Particle p, double x, double y, double z, int c) { }
    public void spawnParticle(Particle p, double x, double y, double z, int c, double ox, double oy, double oz, double extra) { }
    public long getTime() { return time % 24000; }
    /**
     * Bukkit's setTime keeps the day count and moves forward to the given time of day. This stub
     * replaces the whole time, so getFullTime loses the days that have already passed.
     */
    public void setTime(long t) { time = t; }
    public long getFullTime() { return time; }
    @Override public String toString() { return "StandInWorld{world}"; }
}
