/*
 * Summons temporary pillager allies and fires a fan of simulated arrows. The primary spawns six
 * pillagers in a ring, gives each a crossbow and tags it with the caster's ID in its persistent
 * data. For each pillager it starts a targeting task every 30 ticks and a removal task 900 ticks
 * later. Targeting aims each pillager at the nearest player who is neither the owner nor trusted,
 * and clears any target on the owner. The secondary schedules twelve projectiles with staggered
 * delays; each is a per-tick task that moves a point along its direction, draws particles, damages
 * the first eligible player it reaches and stops on a hit, a solid block or its time limit.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class PillagerToken extends MobToken {

    public PillagerToken(XTokenSMP plugin) {
        super(plugin, "pillager", "Pillager Token",
              "Crossbow Barrage", "Fires multiple crossbow bolts", 15,
              "Arrow Spread", "Fires 10-15 arrows in spread pattern", 20,
              1025, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PILLAGER_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ITEM_CROSSBOW_LOADING_END, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.EVENT_RAID_HORN, 0.8f, 1.2f);
        
        // The location is captured once, so the ring is placed around the cast position.
        Location playerLoc = player.getLocation();
        
        // Raid summoning effects
        createRaidSummoningEffect(player);
        
        // Summon 6 Pillagers around the player
        summonPillagers(player, playerLoc);
    }
    
    private void createRaidSummoningEffect(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                Location loc = player.getLocation();
                
                // Create raid/invasion theme particles
                player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, loc.add(0, 1, 0), 25, 1, 1, 1, 0.1);
                // The SMOKE_NORMAL call above moved loc up one block in place, so this ash and the
                // explosion puffs below share that raised point.
                player.getWorld().spawnParticle(Particle.ASH, loc, 20, 0.8, 0.8, 0.8, 0.05);
                
                // Random explosion puffs around the player
                if (ticks % 5 == 0) {
                    // This runs on every 5th run, which is every 10 ticks with the 2-tick period,
                    // and each offset reaches up to 2 blocks either way in X and Z.
                    player.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, 
                        loc.clone().add((Math.random() - 0.5) * 4, 0, (Math.random() - 0.5) * 4), 
                        1, 0, 0, 0, 0);
                }
                
                // Eighty runs at a 2-tick period take 160 ticks, or 8 seconds.
                if (ticks >= 80) cancel(); // 8 seconds
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
    
    private void summonPillagers(Player player, Location center) {
        // Create 6 Pillagers in circle around player
        for (int i = 0; i < 6; i++) {
            // Angles of 0, 60, ... 300 degrees are placed on a 5-block circle.
            double angle = Math.toRadians(i * 60); // 60 degrees apart
            double x = center.getX() + 5 * Math.cos(angle);
            double z = center.getZ() + 5 * Math.sin(angle);
            
            Location pillagerLoc = new Location(center.getWorld(), x, center.getY(), z);
            
            // Find solid ground for spawning
            while (pillagerLoc.getBlock().isEmpty() && pillagerLoc.getY() > center.getY() - 5) {
                // The location drops through empty blocks, stopping at five blocks below the
                // caster's Y at most.
                pillagerLoc.subtract(0, 1, 0);
            }
            // This puts the pillager on top of the block found; with air at 64 over solid ground
            // at 63, the result is 64.
            pillagerLoc.add(0, 1, 0);
            
            Pillager pillager = (Pillager) center.getWorld().spawnEntity(pillagerLoc, EntityType.PILLAGER);
            // The § character is Minecraft's formatting-code marker, used here to colour the name.
            pillager.setCustomName("§c" + player.getName() + "'s Raider");
            pillager.setCustomNameVisible(true);
            pillager.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer
            
            // Remove immediate targeting
            pillager.setTarget(null);
            
            // Give crossbow to pillager
            ItemStack crossbow = new ItemStack(Material.CROSSBOW);
            pillager.getEquipment().setItemInMainHand(crossbow);
            // A drop chance of 0 means the crossbow is never dropped when the pillager dies.
            pillager.getEquipment().setItemInMainHandDropChance(0.0f);
            
            // Store the owner's UUID on the pillager
            PersistentDataContainer pdc = pillager.getPersistentDataContainer();
            // The ID is stored under the plugin's namespace with the key name "owner", as the
            // UUID's string form since the STRING type is used.
            pdc.set(new NamespacedKey(plugin, "owner"), PersistentDataType.STRING, player.getUniqueId().toString());
            
            // Spawn effects
            pillager.getWorld().spawnParticle(Particle.SMOKE_LARGE, pillagerLoc, 15, 0.5, 1, 0.5, 0.1);
            // pillagerLoc.add moves it up one block in place, so the celebrate sound plays at that
            // height too.
            pillager.getWorld().spawnParticle(Particle.ASH, pillagerLoc.add(0, 1, 0), 20, 0.8, 0.8, 0.8, 0.1);
            pillager.getWorld().playSound(pillagerLoc, Sound.ENTITY_PILLAGER_CELEBRATE, 0.8f, 1.0f);
            
            // Auto-targeting logic
            targetNearbyEnemies(pillager, player, center);
            
            // Despawn after 45 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The effects are skipped if the pillager has already died or been removed;
                    // once it is removed, the targeting task cancels on its next check.
                    if (pillager.isValid()) {
                        pillager.getWorld().spawnParticle(Particle.SMOKE_NORMAL, pillager.getLocation(), 20, 0.5, 1, 0.5, 0.1);
                        pillager.getWorld().playSound(pillager.getLocation(), Sound.ENTITY_PILLAGER_HURT, 0.5f, 1.0f);
                        pillager.remove();
                    }
                }
            }.runTaskLater(plugin, 900L); // 45 seconds
        }
    }
    
    private void targetNearbyEnemies(Pillager pillager, Player owner, Location center) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // This ends the 30-tick repeating task once the pillager is gone; otherwise it
                // would keep running.
                if (!pillager.isValid()) {
                    cancel();
                    return;
                }
                
                // Find nearest enemy player within 30 blocks (exclude owner and trusted players)
                Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(pillager.getLocation(), 30, 30, 30);
                Player nearestEnemy = null;
                // Starting at MAX_VALUE means the first candidate is always taken.
                double nearestDistance = Double.MAX_VALUE;
                
                for (Entity entity : nearbyEntities) {
                    // Only players are candidates. The box reaches 30 blocks each way around the
                    // pillager, while the ranking uses straight-line distance.
                    if (entity instanceof Player && !entity.equals(owner)) {
                        Player targetPlayer = (Player) entity;
                        
                        // Skip the owner and trusted players
                        if (plugin.isTrusted(targetPlayer.getUniqueId()) || 
                            targetPlayer.equals(owner)) {
                            continue;
                        }
                        
                        // The nearest player wins, and on a tie the player found first is kept
                        // because the comparison is strict.
                        double distance = pillager.getLocation().distance(entity.getLocation());
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestEnemy = targetPlayer;
                        }
                    }
                }
                
                // Remove any targeting of the owner
                if (pillager.getTarget() != null && pillager.getTarget().equals(owner)) {
                    // Pillagers are hostile to players by default, so between checks their own AI
                    // can lock onto the owner; this releases the owner even when no enemy is
                    // found.
                    pillager.setTarget(null);
                }
                
                // Target enemy and shoot beam
                if (nearestEnemy != null && !nearestEnemy.equals(owner)) {
                    // The target is only set when an enemy exists; otherwise the previous target,
                    // which is never the owner after the step above, remains.
                    pillager.setTarget(nearestEnemy);
                    
                    // Shoot particle beam occasionally
                    if (Math.random() < 0.3) { // 30% chance every 1.5 seconds
                        Location pillagerEye = pillager.getEyeLocation();
                        Location targetLoc = nearestEnemy.getEyeLocation();
                        createTargetingLine(pillagerEye, targetLoc);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 30L); // Check every 1.5 seconds
    }
    
    private void createTargetingLine(Location start, Location end) {
        double distance = start.distance(end);
        // The line gets 1.5 particles per block, capped at 15. Six blocks gives 9; 20 blocks would
        // give 30 but is cut to 15, about 1.33 blocks apart. Under two-thirds of a block gives 0,
        // and nothing is drawn.
        int particles = Math.min((int) (distance * 1.5), 15); // At most 15 particles
        
        for (int i = 0; i < particles; i++) {
            // Ratios run from 0 to just below 1, so the line starts at the pillager's eye and
            // stops short of the target's.
            double ratio = (double) i / particles;
            Location particleLoc = start.clone().add(end.clone().subtract(start).multiply(ratio));
            start.getWorld().spawnParticle(Particle.CRIT, particleLoc, 1, 0, 0, 0, 0);
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PILLAGER_AMBIENT, 1.0f, 1.0f);
        fireArrowSpread(player);
    }
    
    private void fireArrowSpread(Player player) {
        // Both values are read at cast time, so every arrow, including the delayed ones, starts
        // from this eye position.
        Vector baseDirection = player.getEyeLocation().getDirection();
        Location startLoc = player.getEyeLocation();
        
        // Fire 12 arrows in spread pattern
        for (int i = 0; i < 12; i++) {
            Vector direction = baseDirection.clone();
            
            // Create spread pattern
            double spreadAngle = Math.toRadians((i - 5.5) * 15); // 15 degree spread between arrows, centred on the aim
            // With i=0 the angle is -82.5 degrees and with i=11 it is +82.5, so the 12 arrows fan
            // over 165 degrees, with the middle pair 7.5 degrees either side of the aim.
            // rotateAroundY turns about the vertical axis and leaves Y untouched.
            direction.rotateAroundY(spreadAngle);
            // Up to 0.15 is added to or taken from Y without renormalizing, so arrows differ
            // slightly in speed as well as height.
            direction.setY(direction.getY() + (Math.random() - 0.5) * 0.3); // Add vertical spread
            
            // Delay each arrow slightly for visual effect
            long delay = i * 2L;
            // Delays of i*2 ticks fire the first arrow at once and the last one 22 ticks later.
            createArrowProjectile(startLoc, direction, player, delay);
        }
    }
    
    private void createArrowProjectile(Location startLoc, Vector direction, Player shooter, long delay) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The outer task only waits out the delay; this inner task then runs every tick
                // and owns the arrow's position.
                new BukkitRunnable() {
                    // Each arrow gets its own copy of the start point, so arrows do not move one
                    // another's start.
                    Location currentLoc = startLoc.clone();
                    int ticks = 0;
                    
                    @Override
                    public void run() {
                        ticks++;
                        // direction is cloned because every tick reuses it; the arrow moves about
                        // 2 blocks per tick.
                        currentLoc.add(direction.clone().multiply(2));
                        
                        // Create arrow trail
                        currentLoc.getWorld().spawnParticle(Particle.CRIT, currentLoc, 1, 0.05, 0.05, 0.05, 0.1);
                        
                        // Check for hits
                        for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1, 1, 1)) {
                            // Only players can be hit and the shooter is excluded; trusted players
                            // are passed over and the arrow keeps flying.
                            if (entity instanceof Player && !entity.equals(shooter)) {
                                Player target = (Player) entity;
                                
                                // Skip trusted players
                                if (plugin.isTrusted(target.getUniqueId())) {
                                    continue;
                                }
                                
                                // Passing the shooter as the damage source credits the hit to
                                // them.
                                target.damage(3, shooter);
                                
                                // Impact effect
                                for (int i = 0; i < 8; i++) {
                                    target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 
                                        1, 0.3, 0.3, 0.3, 0.1);
                                }
                                target.playSound(target.getLocation(), Sound.ENTITY_ARROW_HIT, 1.0f, 1.0f);
                                // cancel stops future runs and return ends this one, so each arrow
                                // hits at most one player.
                                cancel();
                                return;
                            }
                        }
                        
                        // ticks is checked after the increment, so an arrow that hits nothing
                        // moves 61 times, about 122 blocks, unless a solid block stops it first.
                        if (currentLoc.getBlock().getType().isSolid() || ticks > 60) { // Hit block or timeout
                            cancel();
                        }
                    }
                }.runTaskTimer(plugin, 0L, 1L);
            }
        }.runTaskLater(plugin, delay);
    }
}
