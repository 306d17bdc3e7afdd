/*
 * Implements a warden-themed token with two abilities. Each ability is built from Bukkit repeating
 * tasks that start with no delay, run every tick and cancel themselves. The primary ability
 * debuffs nearby entities at once and starts four independent tasks: expanding smoke rings, a dark
 * aura that follows the caster, a heartbeat pulse fixed at the cast spot, and a beam that sets the
 * first untrusted living entity it meets to half a health point. The secondary ability runs a
 * one-second charge task that then starts a second task moving a heavy damage beam, and both tasks
 * use the aim captured at activation. Players for whom plugin.isTrusted returns true are skipped
 * by every debuff and hit.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class WardenToken extends MobToken {

    public WardenToken(XTokenSMP plugin) {
        super(plugin, "warden", "Warden Token", "Sonic Boom",
                "Devastating sonic attack", 15,
                "Sonic Beam", "Shoots strong sonic beam where looking", 20, 1018, 20);
    }

    /**
     * Each helper returns right after scheduling its task, so all the effects overlap in time;
     * only applyDebuffsToNearbyEntities finishes its work before this method returns.
     */
    @Override
    public void activateAbility(Player player) {
        // Warden sound effect
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_AMBIENT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 1.0f);

        // Spreading particle effect
        createSpreadingParticles(player);

        // Apply debuffs to nearby entities
        applyDebuffsToNearbyEntities(player);

        // Black aura effect
        createBlackAura(player);

        // Heartbeat pulsing effect
        createHeartbeatPulse(player.getLocation());

        // Deep sculk shrill effect
        fireWardenBeam(player);
    }

    private void createSpreadingParticles(Player player) {
        // The center is captured once, one block above the caster's feet, so the rings stay where
        // the ability was cast even if the player moves.
        Location center = player.getLocation().add(0, 1, 0);

        new BukkitRunnable() {
            int ticks = 0;
            // This is the outer ring's radius, growing 0.3 per tick; the two inner rings trail it
            // by 2 and 4 blocks.
            double radius = 0;

            @Override
            public void run() {
                ticks++;
                radius += 0.3;

                for (int ring = 0; ring < 3; ring++) {
                    // Rings with a non-positive radius are not drawn yet; for example, at tick 10
                    // the radius is 3.0, giving a 3.0 ring with 24 points and a 1.0 ring with 8
                    // points, while the third ring at -1.0 is skipped.
                    double currentRadius = radius - (ring * 2);
                    if (currentRadius > 0) {
                        // Point count scales at about 8 per block of radius, so the spacing along
                        // a ring stays roughly constant as it grows.
                        int particleCount = (int) (currentRadius * 8);

                        for (int i = 0; i < particleCount; i++) {
                            double angle = (2 * Math.PI * i) / particleCount;
                            double x = currentRadius * Math.cos(angle);
                            double z = currentRadius * Math.sin(angle);

                            // The center is cloned because Location.add changes the location it is
                            // called on, which would shift the shared center for every later
                            // point.
                            Location particleLoc = center.clone().add(x, 0, z);

                            // Black sculk particles
                            center.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc,
                                    1, 0.1, 0.1, 0.1, 0.05);

                            // Dark soul particles
                            center.getWorld().spawnParticle(Particle.SOUL, particleLoc,
                                    1, 0.1, 0.1, 0.1, 0.02);

                            // Black dust
                            center.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                                    1, 0, 0, 0, 0,
                                    new Particle.DustOptions(Color.fromRGB(20, 20, 30), 1.0f));
                        }
                    }
                }

                // The task ends after 40 ticks (two seconds at 20 ticks per second), when the
                // outer ring is near radius 12.
                if (ticks >= 40 || radius > 15) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void applyDebuffsToNearbyEntities(Player player) {
        // getNearbyEntities takes half-extents, so this scans a box 30 blocks wide centered on the
        // caster, and the caster is not in the result.
        for (Entity entity : player.getNearbyEntities(15, 15, 15)) {
            if (entity instanceof LivingEntity) {
                LivingEntity livingEntity = (LivingEntity) entity;

                // Skip trusted players
                if (entity instanceof Player) {
                    // Only players are checked for trust; every other living entity in range is
                    // debuffed.
                    Player targetPlayer = (Player) entity;
                    if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                        continue; // Don't affect trusted players
                    }
                }

                // Apply Darkness effect (20 seconds = 400 ticks)
                livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 400, 0));

                // Apply Slowness
                livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 400, 1));

                // Visual effect
                Location entityLoc = livingEntity.getLocation().add(0, 1, 0);
                entity.getWorld().spawnParticle(Particle.SMOKE_LARGE, entityLoc,
                        15, 0.5, 0.5, 0.5, 0.05);
            }
        }
    }

    private void createBlackAura(Player player) {
        // Unlike the spreading rings, this task reads the player's current location on each tick,
        // so the aura follows the caster for its full 100 ticks.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Create black circular aura around player
                for (int i = 0; i < 5; i++) {
                    // Five points per tick are placed at random angles on a 1.5-block circle, at
                    // random heights 0 to 2 above the feet, so the aura flickers instead of
                    // forming a fixed ring.
                    double angle = Math.random() * 2 * Math.PI;
                    double radius = 1.5;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);
                    double y = Math.random() * 2;

                    Location particleLoc = player.getLocation().add(x, y, z);

                    // Black particles
                    player.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                            1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.BLACK, 1.5f));
                }

                // A quiet growl plays at ticks 40 and 80; the task cancels at 100 before a third
                // one.
                if (ticks % 40 == 0) {
                    player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_AMBIENT,
                            0.3f, 0.8f);
                }

                if (ticks >= 100) { // 5 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The location is the caster's position at activation, and each particle point clones it, so
     * the pulses stay at the cast spot and the stored location is never moved.
     */
    private void createHeartbeatPulse(Location location) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // This fires on ticks 20, 40, 60, 80 and 100, giving five pulses; on tick 100 the
                // pulse plays before the task cancels.
                if (ticks % 20 == 0) { // Every second
                    // Heartbeat sound
                    location.getWorld().playSound(location, Sound.ENTITY_WARDEN_HEARTBEAT,
                            1.0f, 0.8f);

                    // Pulsing particle wave
                    for (int i = 0; i < 3; i++) {
                        // Three concentric rings are drawn at radii 1, 2 and 3 with 12, 24 and 36
                        // points, 0.1 above the stored location.
                        double radius = (i + 1) * 1.0;
                        int particleCount = (int) (radius * 12);

                        for (int j = 0; j < particleCount; j++) {
                            double angle = (2 * Math.PI * j) / particleCount;
                            double x = radius * Math.cos(angle);
                            double z = radius * Math.sin(angle);

                            Location pulseLoc = location.clone().add(x, 0.1, z);

                            location.getWorld().spawnParticle(Particle.SOUL, pulseLoc,
                                    1, 0, 0, 0, 0);
                        }
                    }
                }

                if (ticks >= 100) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void fireWardenBeam(Player player) {
        // Aim and start point are captured once, so the beam keeps its path if the player turns
        // after casting; the direction is a unit vector, so multiplying it by distance gives a
        // point that many blocks along the line.
        Vector direction = player.getLocation().getDirection();
        Location startLoc = player.getEyeLocation();

        new BukkitRunnable() {
            double distance = 0;
            final double maxDistance = 40.0;
            // This holds the end of the previous step, so each tick traces only the newly covered
            // segment starting here.
            Location lastLoc = startLoc;

            @Override
            public void run() {
                distance += 0.5;

                // The beam advances 0.5 blocks per tick and stops after 40 blocks, about 80 ticks,
                // unless a hit ends it first.
                if (distance > maxDistance) {
                    cancel();
                    return;
                }

                // direction is cloned before multiply because Vector.multiply changes the vector
                // in place, and the same direction is reused on every tick.
                Location newLoc = startLoc.clone().add(direction.clone().multiply(distance));

                // Deep sculk shrill particle trail
                for (int i = 0; i < 5; i++) {
                    double offsetX = (Math.random() - 0.5) * 0.2;
                    double offsetY = (Math.random() - 0.5) * 0.2;
                    double offsetZ = (Math.random() - 0.5) * 0.2;

                    Location particleLoc = newLoc.clone().add(offsetX, offsetY, offsetZ);

                    // Sculk shrill particles
                    player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, particleLoc,
                            1, 0, 0, 0, 0);

                    // Only the first of the five jittered points also gets a soul particle.
                    if (i == 0) {
                        player.getWorld().spawnParticle(Particle.SOUL, particleLoc,
                                1, 0, 0, 0, 0);
                    }
                }

                // Check for entity collision
                RayTraceResult rayTrace = player.getWorld().rayTraceEntities(
                        lastLoc, direction, distance - lastLoc.distance(startLoc),
                        0.5,
                        entity -> entity instanceof LivingEntity && entity != player
                );

                // The trace length is distance minus how far lastLoc already is from the start,
                // which is the 0.5 just added; for example, on tick 3 the beam is at 1.5 and
                // lastLoc at 1.0, so the span 1.0 to 1.5 is checked with a 0.5-block margin,
                // ignoring the caster and non-living entities.
                if (rayTrace != null && rayTrace.getHitEntity() != null) {
                    Entity hitEntity = rayTrace.getHitEntity();

                    // Check trust for players
                    if (hitEntity instanceof Player) {
                        Player targetPlayer = (Player) hitEntity;
                        // For a trusted player, lastLoc still advances, so the next trace starts
                        // past this segment and the beam keeps going.
                        if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                            lastLoc = newLoc; // Pass on beyond trusted players
                            return; // Don't hit trusted players
                        }
                    }

                    // The trace filter already guarantees a living entity here; setHealth sets
                    // health straight to 0.5 with no damage event, and the beam ends at the first
                    // untrusted hit.
                    if (hitEntity instanceof LivingEntity) {
                        LivingEntity livingEntity = (LivingEntity) hitEntity;
                        livingEntity.setHealth(0.5);

                        // Hit effect
                        hitEntity.getWorld().spawnParticle(Particle.SONIC_BOOM,
                                hitEntity.getLocation().add(0, 1, 0),
                                1, 0, 0, 0, 0);
                        hitEntity.getWorld().playSound(hitEntity.getLocation(),
                                Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 1.2f);

                        cancel();
                        return;
                    }
                }

                // The segment start advances here on a clear tick; trusted hits advance it above,
                // and a real hit cancels the task instead.
                lastLoc = newLoc;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Initial charge-up sound
        player.getWorld().playSound(player.getLocation(),
                Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.0f, 1.0f);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Strong sonic beam charge-up
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.5f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 0.5f);

        // Charge up for 1 second before firing
        fireSonicBeam(player);
    }

    private void fireSonicBeam(Player player) {
        // Aim is fixed at activation, and the charge task and the beam it launches share these
        // objects, so looking away during the charge does not redirect the shot.
        Vector direction = player.getLocation().getDirection();
        Location startLoc = player.getEyeLocation();

        new BukkitRunnable() {
            int chargeTicks = 0;

            @Override
            public void run() {
                chargeTicks++;

                // Charging effect
                Location chargeLoc = startLoc.clone().add(direction.clone().multiply(1.5));
                // Charge particles sit 1.5 blocks ahead of the fixed eye position on every tick.
                chargeLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, chargeLoc,
                        1, 0, 0, 0, 0);
                chargeLoc.getWorld().spawnParticle(Particle.SOUL, chargeLoc,
                        5, 0.3, 0.3, 0.3, 0.1);

                // Charging sound
                if (chargeTicks % 5 == 0) {
                    // The heartbeat plays on charge ticks 5, 10, 15 and 20.
                    player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT,
                            0.5f, 1.2f);
                }

                if (chargeTicks >= 20) { // 1 second charge
                    // Cancelling first stops this timer from running again; the beam then starts
                    // as its own task, 20 ticks after activation.
                    cancel();

                    // Fire the beam
                    executeSonicBeam(player, direction, startLoc);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void executeSonicBeam(Player player, Vector direction, Location startLoc) {
        // Both sounds play at the fixed start point, not where the player stands now.
        player.getWorld().playSound(startLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 2.0f, 0.6f);
        player.getWorld().playSound(startLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.8f);

        // This holds the UUIDs of entities already hit by this beam; it is created per call, so
        // each shot has its own set, and an entity caught in the box on several steps is damaged
        // only once.
        Set<UUID> hitEntities = new HashSet<>();

        new BukkitRunnable() {
            double distance = 0;
            final double maxDistance = 50.0;
            // This is a clone, so moving the beam with add never changes the startLoc passed in.
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                // distance counts 2 per tick whatever the actual step, so the beam runs at most 25
                // ticks before the 50 limit; if the block one ahead is open, the beam moves 2 and
                // may land inside a block, which the block check below also catches.
                distance += 2.0;
                // A wall between two steps stops the beam in it
                currentLoc.add(direction.clone().multiply(
                        currentLoc.clone().add(direction).getBlock().isPassable() ? 2.0 : 1.0));

                // Powerful sonic beam particles
                for (int i = 0; i < 8; i++) {
                    // Eight jittered points per step lie within 0.75 blocks of the beam center on
                    // each axis, and each gets boom, soul and dark dust particles.
                    Location particleLoc = currentLoc.clone().add(
                            (Math.random() - 0.5) * 1.5,
                            (Math.random() - 0.5) * 1.5,
                            (Math.random() - 0.5) * 1.5
                    );

                    // Sonic boom particles
                    currentLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, particleLoc,
                            1, 0, 0, 0, 0);

                    // Dark soul particles
                    currentLoc.getWorld().spawnParticle(Particle.SOUL, particleLoc,
                            3, 0.2, 0.2, 0.2, 0.1);

                    // Black particles
                    currentLoc.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                            1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(20, 20, 50), 2.0f));
                }

                // Check for entity collisions
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 3, 3, 3)) {
                    // Collision uses a box reaching 3 blocks each way around the current point
                    // rather than a ray, so anything within about 3 blocks of the path is caught.
                    if (entity instanceof LivingEntity && entity != player) {
                        // Check trust for players
                        if (entity instanceof Player) {
                            // Trusted players are skipped before being added to hitEntities, so
                            // they are rechecked on every step and never hit.
                            Player targetPlayer = (Player) entity;
                            if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                                continue; // Don't hit trusted players
                            }
                        }

                        // Hit each entity once per beam
                        if (!hitEntities.add(entity.getUniqueId())) {
                            continue;
                        }

                        LivingEntity livingEntity = (LivingEntity) entity;

                        // Deal massive damage
                        double damage = Math.max(livingEntity.getMaxHealth() * 0.8, 40.0);
                        // Damage is 80 percent of max health with a floor of 40; for example, a
                        // 20-health player takes max(16, 40) = 40, while a 300-health mob takes
                        // 240.
                        livingEntity.damage(damage);

                        // Knockback
                        Vector knockback = direction.clone().multiply(3.0).setY(1.5);
                        // Velocity is three times the aim with its vertical part replaced by 1.5,
                        // so looking up or down does not change the lift, and setVelocity
                        // overwrites the entity's current motion.
                        entity.setVelocity(knockback);

                        // Apply powerful debuffs
                        livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 200, 0));
                        livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 160, 3));
                        livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 160, 2));

                        // Hit effect
                        Location hitLoc = entity.getLocation().add(0, 1, 0);
                        entity.getWorld().spawnParticle(Particle.SONIC_BOOM, hitLoc,
                                5, 1, 1, 1, 0);
                        entity.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, hitLoc,
                                3, 0.5, 0.5, 0.5, 0);
                        entity.getWorld().spawnParticle(Particle.SOUL, hitLoc,
                                30, 2, 2, 2, 0.2);
                        entity.getWorld().playSound(hitLoc, Sound.ENTITY_WARDEN_SONIC_BOOM,
                                1.5f, 1.2f);
                        entity.getWorld().playSound(hitLoc, Sound.ENTITY_GENERIC_EXPLODE,
                                1.0f, 0.8f);
                    }
                }

                // Check block collision
                if (!currentLoc.getBlock().isPassable()) {
                    // Impact effect
                    currentLoc.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, currentLoc,
                            5, 1, 1, 1, 0);
                    currentLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, currentLoc,
                            3, 0.5, 0.5, 0.5, 0);
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_GENERIC_EXPLODE,
                            1.5f, 0.8f);
                    // Entity hits for this step were already applied above, so targets next to the
                    // wall are damaged before the beam stops.
                    cancel();
                    return;
                }

                // This is reached only while the beam is still in open space; at distance 50, on
                // tick 25, the beam ends with a larger burst.
                if (distance >= maxDistance) {
                    // Final explosion effect
                    currentLoc.getWorld().spawnParticle(Particle.EXPLOSION_HUGE, currentLoc,
                            1, 0, 0, 0, 0);
                    currentLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, currentLoc,
                            10, 2, 2, 2, 0);
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_GENERIC_EXPLODE,
                            2.0f, 0.6f);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
