/*
 * Summons temporary iron golem allies and pulls nearby players toward the caster. The primary
 * spawns three golems around the caster's position. For each golem it starts a repeating targeting
 * task and a one-shot removal task 1200 ticks later; the targeting task sees the removal through
 * isValid and stops itself. Targeting picks the nearest player who is neither the owner nor
 * trusted, sets that player as the golem's target and draws a red particle line to them. The
 * secondary draws a grey spiral and gives each untrusted player within 20 blocks a velocity toward
 * the caster's position at cast time.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Collection;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class IronGolemToken extends MobToken {

    public IronGolemToken(XTokenSMP plugin) {
        super(plugin, "iron_golem", "Iron Golem Token",
              "Guardian Summon", "Summons 3 Iron Golems that attack enemies in 30 blocks radius", 40,
              "Magnetic Pull", "Pulls enemies or projectiles toward you using magnetic force", 20,
              1024, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.8f, 1.0f);
        player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 1.0f, 0.5f);
        
        // The location is captured once, so the golems are placed around where the player stood
        // when the ability fired.
        Location playerLoc = player.getLocation();
        
        // Create summoning effects
        createSummoningEffect(player);
        
        // Summon 3 Iron Golems in a triangle formation around player
        summonIronGolems(player, playerLoc);
    }
    
    private void createSummoningEffect(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                Location loc = player.getLocation();
                
                // Create metallic burst effect
                player.getWorld().spawnParticle(Particle.CRIT, loc.add(0, 1, 0), 20, 1, 1, 1, 0.2);
                // The CRIT call above raised loc by one block in place, so these sparks sit at
                // that height, and the smoke below, taken one block back down, lands at the
                // player's own position.
                player.getWorld().spawnParticle(Particle.FIREWORKS_SPARK, loc, 15, 0.8, 0.8, 0.8, 0.1);
                
                // Smoke below the player
                if (ticks % 10 == 0) {
                    // This runs on every 10th run, which is every 20 game ticks given the 2-tick
                    // period.
                    player.getWorld().spawnParticle(Particle.SMOKE_LARGE, loc.clone().subtract(0, 1, 0), 10, 0.5, 0, 0.5, 0.1);
                }
                
                // The timer fires every 2 ticks, so 60 runs take 120 ticks, or 6 seconds.
                if (ticks >= 60) cancel(); // 6 seconds
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
    
    private void summonIronGolems(Player player, Location center) {
        // Create 3 golems in triangle formation
        for (int i = 0; i < 3; i++) {
            // Angles of 0, 120 and 240 degrees are placed on a 4-block circle, so the first golem
            // goes 4 blocks toward positive X.
            double angle = Math.toRadians(i * 120); // 120 degrees apart
            double x = center.getX() + 4 * Math.cos(angle);
            double z = center.getZ() + 4 * Math.sin(angle);
            
            Location golemLoc = new Location(center.getWorld(), x, center.getY(), z);
            
            // Find solid ground for spawning
            while (golemLoc.getBlock().isEmpty() && golemLoc.getY() > center.getY() - 5) {
                // The location steps down through empty blocks, stopping at five blocks below the
                // caster's Y at most.
                golemLoc.subtract(0, 1, 0);
            }
            // For example, with the caster at Y 64 on flat ground, the block at 64 is air, so the
            // location drops to 63, which is solid, and this line lifts it back to 64. If the
            // first block is already solid, the golem goes one block above it. If all the blocks
            // are empty, the loop stops at 59 and the golem stands at 60.
            golemLoc.add(0, 1, 0);
            
            // spawnEntity returns an Entity, and the cast holds because the requested type is
            // IRON_GOLEM.
            IronGolem golem = (IronGolem) center.getWorld().spawnEntity(golemLoc, EntityType.IRON_GOLEM);
            // The § character is Minecraft's formatting-code marker, used here to colour the name.
            golem.setCustomName("§6" + player.getName() + "'s Guardian");
            golem.setCustomNameVisible(true);
            golem.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer
            golem.setPlayerCreated(true);
            
            // Spawn effects
            golem.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, golemLoc, 1, 0, 0, 0, 0);
            // golemLoc.add moves golemLoc itself up one block, so the sound on the next line also
            // plays at that height.
            golem.getWorld().spawnParticle(Particle.CRIT, golemLoc.add(0, 1, 0), 30, 1, 1, 1, 0.3);
            golem.getWorld().playSound(golemLoc, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0f, 1.0f);
            
            // Auto-targeting logic
            targetNearbyEnemies(golem, player, center);
            
            // Despawn after 60 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The effects and removal are skipped if the golem has already died or been
                    // removed.
                    if (golem.isValid()) {
                        golem.getWorld().spawnParticle(Particle.SMOKE_LARGE, golem.getLocation(), 30, 1, 1, 1, 0.1);
                        golem.getWorld().playSound(golem.getLocation(), Sound.ENTITY_IRON_GOLEM_DEATH, 0.7f, 1.0f);
                        golem.remove();
                    }
                }
            }.runTaskLater(plugin, 1200L); // 60 seconds
        }
    }
    
    private void targetNearbyEnemies(IronGolem golem, Player owner, Location center) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Stopping here ends the repeating task once the golem is killed or removed by its
                // timer; without it the task would keep running.
                if (!golem.isValid()) {
                    cancel();
                    return;
                }
                
                // Find nearest enemy player within 30 blocks
                Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(golem.getLocation(), 30, 30, 30);
                Player nearestEnemy = null;
                // Starting at MAX_VALUE means the first candidate always wins.
                double nearestDistance = Double.MAX_VALUE;
                
                for (Entity entity : nearbyEntities) {
                    // Only players count, with the owner and trusted players left out, so mobs are
                    // never targeted. The search box is 30 blocks each way around the golem while
                    // the ranking uses straight-line distance, so a player in a corner of the box,
                    // about 52 blocks away, can still be chosen.
                    if (entity instanceof Player && !entity.equals(owner) && !plugin.isTrusted(entity.getUniqueId())) {
                        double distance = golem.getLocation().distance(entity.getLocation());
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestEnemy = (Player) entity;
                        }
                    }
                }
                
                // Target enemy and create beam effect
                if (nearestEnemy != null) {
                    // The target is set again every 40 ticks, so the golem switches to whichever
                    // enemy is nearest at each check.
                    golem.setTarget(nearestEnemy);
                    
                    // Create red particle beam from golem to enemy
                    Location golemLoc = golem.getLocation().add(0, 1, 0);
                    Location targetLoc = nearestEnemy.getLocation().add(0, 1, 0);
                    createParticleLine(golemLoc, targetLoc);
                }
            }
        }.runTaskTimer(plugin, 0L, 40L); // Check every 2 seconds
    }
    
    private void createParticleLine(Location start, Location end) {
        double distance = start.distance(end);
        // The line gets two particles per block, truncated, so 10.3 blocks gives 20. Under half a
        // block gives 0, the loop never runs, and nothing is divided by zero.
        int particles = (int) (distance * 2);
        
        for (int i = 0; i < particles; i++) {
            // Ratios run from 0 up to just below 1, so the start point gets a particle and the end
            // point does not.
            double ratio = (double) i / particles;
            // end.clone().subtract(start) is the whole offset vector, and cloning leaves both
            // parameters unchanged across iterations.
            Location particleLoc = start.clone().add(end.clone().subtract(start).multiply(ratio));
            start.getWorld().spawnParticle(Particle.REDSTONE, particleLoc, 1, 0, 0, 0, 0,
                new Particle.DustOptions(Color.fromRGB(255, 0, 0), 1f));
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 1.0f);
        activateMagneticPull(player);
    }
    
    private void activateMagneticPull(Player player) {
        Location playerLoc = player.getLocation();
        
        // Create magnetic field visual effect
        for (int i = 0; i < 50; i++) {
            // Angle steps of 7.2 degrees make one full turn while the radius grows, which draws a
            // spiral.
            double angle = (2 * Math.PI * i) / 50;
            // The radius climbs from 10 at i=0 to 19.8 at i=49, in 0.2-block steps.
            double radius = 10 + (i / 50.0) * 10;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            
            Location particleLoc = playerLoc.clone().add(x, 0.5, z);
            playerLoc.getWorld().spawnParticle(Particle.REDSTONE, particleLoc, 1, 0.1, 0.1, 0.1, 0,
                new Particle.DustOptions(Color.fromRGB(128, 128, 128), 1f));
        }
        
        // Pull untrusted players within 20 blocks toward caster
        for (Entity entity : player.getNearbyEntities(20, 20, 20)) {
            // Only players are moved, and getNearbyEntities leaves out the caster.
            if (entity instanceof Player) {
                Player target = (Player) entity;
                
                // Skip trusted players
                if (plugin.isTrusted(target.getUniqueId())) {
                    continue;
                }
                
                // The vector points from the target to the caster's position at cast time, and
                // normalize makes it unit length before Y is overridden.
                Vector pullDirection = playerLoc.toVector().subtract(target.getLocation().toVector()).normalize();
                pullDirection.setY(0.3); // Slight upward force
                
                // A target due east at the same height gives (-1, 0, 0), which becomes (-1, 0.3,
                // 0) and then, times 1.5, a velocity of (-1.5, 0.45, 0).
                target.setVelocity(pullDirection.multiply(1.5));
                
                // Create magnetic effect on pulled target
                for (int i = 0; i < 10; i++) {
                    // The random offsets fall within a 2-block-wide square around the target's
                    // feet and up to 2 blocks high.
                    Location particleLoc = target.getLocation().clone().add(
                        (Math.random() - 0.5) * 2,
                        Math.random() * 2,
                        (Math.random() - 0.5) * 2
                    );
                    target.getWorld().spawnParticle(Particle.REDSTONE, particleLoc, 1, 0.1, 0.1, 0.1, 0,
                        new Particle.DustOptions(Color.fromRGB(128, 128, 128), 1f));
                }
                
                target.playSound(target.getLocation(), Sound.ENTITY_IRON_GOLEM_STEP, 0.8f, 1.2f);
            }
        }
    }
}
