/*
 * Implements a mob token with two abilities built on Bukkit scheduler tasks that fake projectiles
 * by moving a location each tick. The primary ability plays sounds and sprays smoke. It then
 * launches a breath trail that leaves a lingering area cloud, levitates untrusted living entities
 * within 8 blocks at once and draws a rising swirl. The secondary ability flies a fireball that
 * explodes on the first untrusted other player near it, on a solid block, or on timeout, then
 * damages, poisons and ignites untrusted players around the blast. Trust is always decided by
 * plugin.isTrusted, and each repeating task cancels itself on its own end condition.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class EnderDragonToken extends MobToken {

    public EnderDragonToken(XTokenSMP plugin) {
        super(plugin, "ender_dragon", "Ender Dragon Token", "Dragon Flight", 
              "Throws Dragon's Breath; nearby enemies levitate for 4s", 
              15, "Dragon Fireball", "Shoots dragon fireball where looking", 
              20, 1020, 18);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_AMBIENT, 0.8f, 1.2f);
        
        // Each helper returns at once; the breath and the swirl schedule their own tasks and
        // animate over the following ticks.
        createPurpleSmoke(player);
        throwDragonsBreath(player);
        makeNearbyEnemiesLevitate(player);
        createLevitationSwirl(player.getLocation());
    }

    private void createPurpleSmoke(Player player) {
        // 60 passes of 3 particles each give 180 breath particles in a 3 by 3 block area, rising
        // up to 2 blocks from the feet.
        for (int i = 0; i < 60; i++) {
            double offsetX = (Math.random() - 0.5) * 3.0;
            double offsetY = Math.random() * 2.0;
            double offsetZ = (Math.random() - 0.5) * 3.0;
            
            Location particleLoc = player.getLocation().add(offsetX, offsetY, offsetZ);
            
            player.getWorld().spawnParticle(Particle.DRAGON_BREATH, particleLoc, 3, 0.2, 0.2, 0.2, 0.01);
        }
    }

    private void throwDragonsBreath(Player player) {
        // The direction is captured once, so turning after the cast does not steer the breath.
        Vector direction = player.getLocation().getDirection().normalize();
        Location startLoc = player.getEyeLocation();
        // Every point the breath reaches is kept so the final burst can replay the whole trail.
        List<Location> breathPath = new ArrayList<>();
        
        // Simulate dragon's breath projectile
        new BukkitRunnable() {
            // Task state survives between runs: the tick count, how far the breath has gone, and
            // the last open point reached.
            int ticks = 0;
            double distance = 0.0;
            Location lastLoc = startLoc;
            
            @Override
            public void run() {
                ticks++;
                // The position is recomputed from startLoc and the growing distance rather than
                // stepped, so run n sits at 0.8 times n blocks and run 20 reaches 16 blocks.
                distance += 0.8;
                
                // The limit is checked before moving, so 20 points are placed and run 21 ends the
                // flight at lastLoc, the 16-block point, when nothing blocked it.
                if (ticks > 20) { // Max 20 ticks travel time
                    createDragonsBreathCloud(player, lastLoc);
                    // Final particle burst before despawning
                    for (Location loc : breathPath) {
                        loc.getWorld().spawnParticle(Particle.DRAGON_BREATH, loc, 5, 0.3, 0.3, 0.3, 0.01);
                    }
                    cancel();
                    return;
                }
                
                Location newLoc = startLoc.clone().add(direction.clone().multiply(distance));
                breathPath.add(newLoc.clone());
                
                // Particle trail
                player.getWorld().spawnParticle(Particle.DRAGON_BREATH, newLoc, 5, 0.1, 0.1, 0.1, 0.01);
                
                // Check if hit solid block
                if (!newLoc.getBlock().isPassable()) {
                    // The cloud goes at lastLoc, the last passable point, not inside the block; if
                    // the very first step is blocked, lastLoc is still the eye location.
                    createDragonsBreathCloud(player, lastLoc);
                    // Final particle burst before despawning
                    for (Location loc : breathPath) {
                        loc.getWorld().spawnParticle(Particle.DRAGON_BREATH, loc, 5, 0.3, 0.3, 0.3, 0.01);
                    }
                    cancel();
                    return;
                }
                
                // Advanced only after the passability check, so lastLoc always holds a point that
                // was open.
                lastLoc = newLoc;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        
        // The shoot sound plays before any trail step, since the timer's first run only comes on a
        // later scheduler pass.
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 1.0f, 1.0f);
    }

    private void createDragonsBreathCloud(Player player, Location location) {
        // The cloud itself only shows particles; the levitation comes from the repeating task
        // below.
        AreaEffectCloud cloud = (AreaEffectCloud) location.getWorld().spawnEntity(location, EntityType.AREA_EFFECT_CLOUD);
        cloud.setRadius(3.0f);
        cloud.setDuration(120); // 6 seconds
        cloud.setParticle(Particle.DRAGON_BREATH);
        
        // Levitate enemies in the cloud every second while it lasts, not the caster or trusted players
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task has no tick limit of its own; it runs about once a second and stops
                // only when the cloud expires or is removed and isValid turns false.
                if (!cloud.isValid()) {
                    cancel();
                    return;
                }
                // The half-extents of 3, 1 and 3 match the cloud radius horizontally but reach
                // only 1 block up and down, and the box is square, so its corners count too.
                for (Entity entity : cloud.getNearbyEntities(3.0, 1.0, 3.0)) {
                    if (entity instanceof LivingEntity livingEntity && entity != player
                            && !(entity instanceof Player && plugin.isTrusted(entity.getUniqueId()))) {
                        // 80 ticks outlast the 20-tick repeat, so an entity that stays inside is
                        // kept lifted, and the effect ends up to 4 seconds after its last refresh.
                        livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 80, 1)); // Level 2 for 4 seconds
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
        
        location.getWorld().playSound(location, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.8f);
        location.getWorld().playSound(location, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1.2f);
    }

    private void makeNearbyEnemiesLevitate(Player player) {
        // Find nearby living entities within 8 blocks
        for (Entity entity : player.getNearbyEntities(8.0, 8.0, 8.0)) {
            // Any living mob is lifted; a player is skipped only when trusted.
            if (entity instanceof LivingEntity) {
                LivingEntity livingEntity = (LivingEntity) entity;
                
                // Don't affect trusted players
                if (entity instanceof Player) {
                    Player targetPlayer = (Player) entity;
                    if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                        continue;
                    }
                }
                
                // Apply levitation for 4 seconds (80 ticks)
                livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 80, 1)); // Level 2 for 4 seconds
                
                // Add particle effect to show they're affected
                entity.getWorld().spawnParticle(Particle.DRAGON_BREATH,
                    entity.getLocation().add(0, 1, 0),
                    20, 0.5, 0.5, 0.5, 0.02);
            }
        }
    }

    private void createLevitationSwirl(Location location) {
        new BukkitRunnable() {
            int ticks = 0;
            double angle = 0;
            
            @Override
            public void run() {
                ticks++;
                // Adding pi/8 per tick turns a full circle every 16 ticks.
                angle += Math.PI / 8;
                
                // Create swirling levitation effect
                for (int i = 0; i < 3; i++) {
                    // Three arms spaced 120 degrees apart on a 5-block radius.
                    double circleAngle = angle + (i * 2 * Math.PI / 3);
                    double radius = 5.0;
                    double x = radius * Math.cos(circleAngle);
                    double z = radius * Math.sin(circleAngle);
                    // Height grows 0.2 per tick, reaching 12 blocks at tick 60; the centre stays
                    // at the cast point even if the caster moves away.
                    double y = ticks * 0.2;
                    
                    Location particleLoc = location.clone().add(x, y, z);
                    
                    location.getWorld().spawnParticle(Particle.DRAGON_BREATH, particleLoc, 3, 0.2, 0.2, 0.2, 0.01);
                }
                
                // Play levitation sound occasionally
                if (ticks % 20 == 0) {
                    location.getWorld().playSound(location, Sound.ENTITY_ENDER_DRAGON_AMBIENT, 0.3f, 1.2f);
                }
                
                // Stop after 3 seconds (60 ticks)
                if (ticks >= 60) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 1.0f, 1.0f);
        shootDragonFireball(player);
    }

    private void shootDragonFireball(Player player) {
        // getDirection gives a unit vector, so each step below covers exactly 1.5 blocks along the
        // launch direction.
        Vector direction = player.getEyeLocation().getDirection();
        Location startLoc = player.getEyeLocation();
        
        // Simulate dragon fireball projectile
        new BukkitRunnable() {
            // A clone moved in place each tick, so startLoc is left unchanged.
            Location currentLoc = startLoc.clone();
            int ticks = 0;
            
            @Override
            public void run() {
                ticks++;
                currentLoc.add(direction.clone().multiply(1.5)); // Fast projectile
                
                // Create fire particle trail
                currentLoc.getWorld().spawnParticle(Particle.DRAGON_BREATH, currentLoc, 5, 0.2, 0.2, 0.2, 0.05);
                currentLoc.getWorld().spawnParticle(Particle.FLAME, currentLoc, 3, 0.1, 0.1, 0.1, 0.05);
                
                // Check for collision with players or blocks (explode on impact)
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 2.0, 2.0, 2.0)) {
                    // Only players within a 2-block box count as hits, never the shooter; mobs do
                    // not stop the fireball.
                    if (entity instanceof Player && !entity.equals(player)) {
                        Player target = (Player) entity;
                        // continue keeps scanning, so a trusted player standing beside an
                        // untrusted one does not shield them.
                        if (plugin.isTrusted(target.getUniqueId())) continue;
                        
                        // Hit a player - explode on impact
                        explodeDragonFireball(currentLoc, player);
                        // return skips the block check below, so the fireball cannot explode twice
                        // in one run.
                        cancel();
                        return;
                    }
                }
                
                // Check if hit solid block
                if (currentLoc.getBlock().getType().isSolid() || ticks > 100) {
                    // Hit a block or timeout - explode
                    explodeDragonFireball(currentLoc, player);
                    // The timeout ends the flight on run 101, after 151.5 blocks, even in open
                    // air.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void explodeDragonFireball(Location location, Player shooter) {
        // Visual explosion effect using particles only (no block damage)
        for (int i = 0; i < 100; i++) {
            double angle = Math.random() * 2 * Math.PI;
            // The radius is uniform from 0 to 5, so particles bunch toward the centre; heights
            // spread 1.5 blocks up and down.
            double radius = Math.random() * 5.0;
            double y = Math.random() * 3.0 - 1.5;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            
            Location particleLoc = location.clone().add(x, y, z);
            
            location.getWorld().spawnParticle(Particle.DRAGON_BREATH, particleLoc, 1, 0.1, 0.1, 0.1, 0.05);
            location.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0.1, 0.1, 0.1, 0.05);
        }
        
        // Damage untrusted players in the area plus custom effects
        for (Entity entity : location.getWorld().getNearbyEntities(location, 5.0, 5.0, 5.0)) {
            if (entity instanceof Player && !entity.equals(shooter)) {
                // Only untrusted players other than the shooter are hit; the 12 damage names the
                // shooter as its source, and the poison amplifier of 1 is level II.
                Player target = (Player) entity;
                if (plugin.isTrusted(target.getUniqueId())) {
                    continue;
                }
                // Apply damage and dragon fire effect
                target.damage(12.0, shooter);
                target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 160, 1)); // Poison for 8 seconds
                target.setFireTicks(200); // Set on fire for 10 seconds
            }
        }
        
        location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);
        location.getWorld().playSound(location, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
    }
}
