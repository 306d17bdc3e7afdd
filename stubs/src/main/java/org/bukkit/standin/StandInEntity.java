// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.lang.reflect.*;
import java.util.*;
import org.bukkit.*;
import org.bukkit.attribute.*;
import org.bukkit.entity.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.*;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.*;
import org.bukkit.util.*;
import org.bukkit.util.Vector;

/** The state of every entity. Players are StandInPlayer; every other kind is a Proxy over one of these. */
public class StandInEntity implements LivingEntity {
    final StandInServer server;
    final EntityType type;
    final int id;
    final UUID uuid;
    Location loc;
    Vector velocity = new Vector();
    String customName;
    boolean customNameVisible, dead, invulnerable, glowing, gravity = true, silent, ai = true;
    double health, baseMaxHealth;
    int fireTicks, noDamageTicks;
    float fallDistance;
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    final Set<String> tags = new LinkedHashSet<>();
    EntityDamageEvent lastDamage;
    Player killer;
    final StandInPdc pdc = new StandInPdc();
    final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    final Map<String, Object> props = new LinkedHashMap<>();
    LivingEntity target;
    int age;
    Entity self = this;
    private final Equipment equipment = new Equipment();

    StandInEntity(StandInServer server, EntityType type, Location loc, UUID uuid) {
        this.server = server; this.type = type; this.loc = loc.clone(); this.uuid = uuid; this.id = server.nextEntityId++;
        // Every type not listed starts with 20 health, unlike the game, where for example a
        // chicken has 4 and a spider 16.
        baseMaxHealth = health = switch (type) { case IRON_GOLEM -> 100; case VEX -> 14; case VINDICATOR -> 24; case PILLAGER -> 24; case BEE -> 10; case WOLF -> 8; default -> 20; };
    }

    static Entity create(StandInServer server, EntityType type, Location loc) {
        StandInEntity s = new StandInEntity(server, type, loc, UUID.randomUUID());
        Class<?> iface = type.getEntityClass();
        s.self = (Entity) Proxy.newProxyInstance(StandInEntity.class.getClassLoader(), new Class<?>[] {iface}, new Handler(s));
        return s.self;
    }
    private record Handler(StandInEntity s) implements InvocationHandler {
        public Object invoke(Object p, Method m, Object[] args) throws Throwable { return s.dispatch(p, m, args); }
    }
    static StandInEntity of(Entity e) {
        if (e instanceof StandInEntity s) return s;
        return e != null && Proxy.isProxyClass(e.getClass()) && Proxy.getInvocationHandler(e) instanceof Handler h ? h.s() : null;
    }
    private Object dispatch(Object proxy, Method m, Object[] args) throws Throwable {
        String n = m.getName();
        int ac = args == null ? 0 : args.length;
        if (m.getDeclaringClass() == Object.class) {
            return switch (n) { case "equals" -> proxy == args[0]; case "hashCode" -> System.identityHashCode(this); default -> toString(); };
        }
        Method target = m.getDeclaringClass().isInstance(this) ? m : null;
        if (target == null) try { target = StandInEntity.class.getMethod(n, m.getParameterTypes()); } catch (NoSuchMethodException ignored) { }
        if (target != null) {
            try { return target.invoke(this, args); } catch (InvocationTargetException e) { throw e.getCause(); }
        }
        // Methods with no code in this class fall back to the props map: a one-argument setX or
        // setIsX stores its argument under X, and a no-argument getX or isX returns it, otherwise
        // zero, false or null, which need not match what a real server gives.
        if (n.startsWith("set") && ac == 1) { props.put(n.startsWith("setIs") ? n.substring(5) : n.substring(3), args[0]); return m.getReturnType() == boolean.class ? Boolean.TRUE : null; }
        if (n.startsWith("add") && ac >= 1) { props.computeIfAbsent(n.substring(3), k -> new ArrayList<>()); ((List<Object>) props.get(n.substring(3))).add(args[0]); return m.getReturnType() == boolean.class ? Boolean.TRUE : null; }
        if (ac == 0 && (n.startsWith("get") || n.startsWith("is"))) {
            Object v = props.get(n.substring(n.startsWith("is") ? 2 : 3));
            if (v != null) return v;
        }
        return defaultValue(m.getReturnType());
    }
    static Object defaultValue(Class<?> c) {
        if (!c.isPrimitive() || c == void.class) return null;
        if (c == boolean.class) return false;
        if (c == char.class) return '\0';
        if (c == float.class) return 0f;
        if (c == double.class) return 0d;
        if (c == long.class) return 0L;
        if (c == int.class) return 0;
        if (c == short.class) return (short) 0;
        return (byte) 0;
    }
    boolean living() { return type.isAlive(); }
    double width() { return living() ? 0.6 : 0.25; }
    double height() { return living() ? (type == EntityType.IRON_GOLEM ? 2.7 : 1.8) : 0.25; }

    // ---- Entity
    public Location getLocation() { return loc.clone(); }
    public Location getLocation(Location l) { if (l != null) { l.setWorld(loc.getWorld()); l.setX(loc.getX()); l.setY(loc.getY()); l.setZ(loc.getZ()); l.setYaw(loc.getYaw()); l.setPitch(loc.getPitch()); } return l; }
    public World getWorld() { return server.world; }
    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return id; }
    public EntityType getType() { return type; }
    public String getName() { return customName != null ? customName : name(type); }
    /**
     * Names come from the type with only the first letter capitalised, as in "Iron golem", while a
     * real server shows "Iron Golem".
     */
    static String name(EntityType t) { String s = t.name().toLowerCase(Locale.ROOT).replace('_', ' '); return Character.toUpperCase(s.charAt(0)) + s.substring(1); }
    public Server getServer() { return server; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean f) { customNameVisible = f; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean teleport(Location l) { if (dead) return false; Location n = l.clone(); if (n.getWorld() == null) n.setWorld(server.world); loc = n; return true; }
    public boolean teleport(Entity e) { return teleport(e.getLocation()); }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> l = new ArrayList<>(server.world.getNearbyEntities(loc, x, y, z));
        l.remove(self);
        return l;
    }
    public void remove() { dead = true; server.world.entities.remove(this); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead; }
    public boolean isOnGround() { return loc.getY() - Math.floor(loc.getY()) < 1e-3 && server.world.typeAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ()).isSolid(); }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float d) { fallDistance = d; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean f) { invulnerable = f; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean f) { glowing = f; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean g) { gravity = g; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean f) { silent = f; }
    public void setPersistent(boolean f) { props.put("Persistent", f); }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String t) { return tags.add(t); }
    public boolean removeScoreboardTag(String t) { return tags.remove(t); }
    public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    public void setLastDamageCause(EntityDamageEvent e) { lastDamage = e; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public void setMetadata(String key, MetadataValue v) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(o -> o.getOwningPlugin() == v.getOwningPlugin());
        l.add(v);
    }
    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> l = metadata.get(key);
        if (l != null) { l.removeIf(o -> o.getOwningPlugin() == owner); if (l.isEmpty()) metadata.remove(key); }
    }

    // ---- LivingEntity
    public double getHealth() { return health; }
    /**
     * Out-of-range values are clamped to 0 through the maximum here, whereas Bukkit throws an
     * IllegalArgumentException for them.
     */
    public void setHealth(double h) {
        health = Math.max(0, Math.min(h, getMaxHealth()));
        if (health <= 0 && !dead) die();
    }
    public double getMaxHealth() { return baseMaxHealth; }
    public void damage(double amount) { damage(amount, null); }
    public void damage(double amount, Entity source) {
        applyDamage(source == null ? new EntityDamageEvent(self, DamageCause.CUSTOM, amount) : new EntityDamageByEntityEvent(source, self, DamageCause.ENTITY_ATTACK, amount));
    }
    /** Fires the event and, unless cancelled, hurts (or kills) this entity. */
    public void applyDamage(EntityDamageEvent ev) {
        // Damage is applied in full on every call, because noDamageTicks is neither checked nor
        // set, and armor and resistance do not reduce it.
        if (dead || (invulnerable && ev.getCause() != DamageCause.VOID && ev.getCause() != DamageCause.KILL)) return;
        server.pluginManager.callEvent(ev);
        if (ev.isCancelled()) return;
        lastDamage = ev;
        if (ev instanceof EntityDamageByEntityEvent be) {
            Entity d = be.getDamager();
            if (d instanceof Projectile pr && pr.getShooter() instanceof Entity sh) d = sh;
            if (d instanceof Player p) killer = p;
        }
        if (living()) setHealth(health - ev.getDamage());
    }
    /**
     * Death only removes the entity, so no EntityDeathEvent is fired and nothing drops, unlike a
     * real server.
     */
    void die() { remove(); }
    public AttributeInstance getAttribute(Attribute a) {
        // Only the max-health attribute of living entities exists here; every other attribute
        // gives null, modifiers are ignored, and the default value is always 20.
        if (a != Attribute.GENERIC_MAX_HEALTH || !living()) return null;
        return new AttributeInstance() {
            public Attribute getAttribute() { return a; }
            public double getBaseValue() { return baseMaxHealth; }
            public void setBaseValue(double v) { baseMaxHealth = v; if (health > v) health = v; }
            public double getValue() { return baseMaxHealth; }
            public double getDefaultValue() { return 20; }
        };
    }
    public boolean addPotionEffect(PotionEffect e) { return addPotionEffect(e, false); }
    public boolean addPotionEffect(PotionEffect e, boolean force) {
        PotionEffect old = effects.get(e.getType());
        // No EntityPotionEffectEvent is fired here, unlike a real Bukkit server.
        if (force || old == null || e.getAmplifier() > old.getAmplifier() || (e.getAmplifier() == old.getAmplifier() && (e.isInfinite() || (!old.isInfinite() && e.getDuration() > old.getDuration())))) effects.put(e.getType(), e);
        return true;
    }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public double getEyeHeight() { return type == EntityType.PLAYER ? 1.62 : height() * 0.85; }
    public Location getEyeLocation() { return loc.clone().add(0, getEyeHeight(), 0); }
    public Player getKiller() { return killer; }
    public EntityEquipment getEquipment() { return living() ? equipment : null; }
    public <T extends Projectile> T launchProjectile(Class<? extends T> c) { return launchProjectile(c, null); }
    public <T extends Projectile> T launchProjectile(Class<? extends T> c, Vector v) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        T p = server.world.spawn(eye.clone().add(dir.clone().multiply(0.5)), c);
        p.setShooter(this.self instanceof org.bukkit.projectiles.ProjectileSource s ? s : null);
        p.setVelocity(v != null ? v : dir.multiply(1.5));
        return p;
    }
    public RayTraceResult rayTraceBlocks(double max) { return server.world.rayTraceBlocks(getEyeLocation(), getEyeLocation().getDirection(), max, FluidCollisionMode.NEVER, false); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean a) { ai = a; }
    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int t) { noDamageTicks = t; }

    // ---- Mob (reached through the proxy)
    public void setTarget(LivingEntity t) {
        if (t == target) return;
        EntityTargetLivingEntityEvent ev = new EntityTargetLivingEntityEvent(self, t);
        server.pluginManager.callEvent(ev);
        if (!ev.isCancelled()) target = ev.getTarget();
    }
    public LivingEntity getTarget() { return target != null && !target.isDead() ? target : null; }

    void tick() {
        age++;
        if (fireTicks > 0) fireTicks--;
        // Effects only count down here; poison, wither and regeneration change no health as they
        // would in the game.
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType()); else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
        if (this instanceof StandInPlayer) return;
        switch (type) {
            case PRIMED_TNT -> {
                int fuse = (Integer) props.getOrDefault("FuseTicks", 80) - 1;
                props.put("FuseTicks", fuse);
                if (fuse <= 0) { remove(); server.world.createExplosion(loc, ((Number) props.getOrDefault("Yield", 4f)).floatValue(), false, false, self); }
            }
            case AREA_EFFECT_CLOUD -> { if (age >= (Integer) props.getOrDefault("Duration", 600)) remove(); }
            case LIGHTNING -> { if (age >= 2) remove(); }
            case EVOKER_FANGS -> { if (age >= 20) remove(); }
            default -> { }
        }
    }

    final class Equipment implements EntityEquipment {
        ItemStack main, off, helmet;
        float mainChance = 0.085f;
        public ItemStack getItemInMainHand() { return main == null ? new ItemStack(Material.AIR, 0) : main; }
        public void setItemInMainHand(ItemStack i) { main = i == null ? null : i.clone(); }
        public ItemStack getItemInOffHand() { return off == null ? new ItemStack(Material.AIR, 0) : off; }
        public void setItemInOffHand(ItemStack i) { off = i == null ? null : i.clone(); }
        public float getItemInMainHandDropChance() { return mainChance; }
        public void setItemInMainHandDropChance(float c) { mainChance = c; }
        public ItemStack getHelmet() { return helmet; }
        public void setHelmet(ItemStack i) { helmet = i == null ? null : i.clone(); }
    }
    @Override public String toString() { return "StandIn" + (type == EntityType.PLAYER ? "Player" : "Entity") + "{" + getName() + " #" + id + "}"; }
}
