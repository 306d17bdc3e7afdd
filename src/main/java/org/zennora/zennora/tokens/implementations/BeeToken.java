/*
 * Gives the Bee token its two abilities. The primary spawns a temporary escort of bees, which
 * follow the player and attack nearby non-trusted living things. It also adds a 10-second particle
 * aura and makes the owner's own hits poison for 30 seconds through a registered listener. The
 * secondary finds the nearest untrusted player within 20 blocks and fires five staggered bee
 * projectiles at them, each moved and collision-checked by its own per-tick timer. Each activation
 * owns its bees, timers and listener, and a delayed task ends them all.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class BeeToken extends MobToken {

    public BeeToken(XTokenSMP plugin) {
        super(plugin, "bee", "Bee Token",
                "Swarm Attack", "Summons bees to attack enemies",
                15,
                "Bee Swarm", "Shoots burst of bees at nearest enemy",
                20,
                1012, 15);
    }

    @Override
    public void activateAbility(Player player) {
        // Play bee sounds
        player.playSound(player.getLocation(), Sound.ENTITY_BEE_LOOP, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_BEE_POLLINATE, 0.8f, 1.2f);

        // Summon bees
        List<Bee> bees = summonBees(player, 8);

        // Create yellow particle trail
        createYellowBeeParticles(player);

        // Bee sting effect
        StingerPoisonListener listener = new StingerPoisonListener(plugin, player);
        // Registered for this activation only. Later hits by the owner poison their victims until
        // the cleanup task below unregisters the listener.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        // Remove bees after 30 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs after 600 ticks. Removing the bees also ends their follow timers, which
                // cancel once isValid turns false.
                HandlerList.unregisterAll(listener);
                for (Bee bee : bees) {
                    if (bee.isValid()) {
                        bee.remove();
                    }
                }
            }
        }.runTaskLater(plugin, 20 * 30);
    }

    /**
     * Spawns count bees evenly around the player at radius 2, one block up. With count 8 they sit
     * 45 degrees apart. Each bee gets its own follow-and-attack timer.
     */
    private List<Bee> summonBees(Player player, int count) {
        List<Bee> bees = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Calculate position in a circle around player
            double angle = 2 * Math.PI * i / count;
            double radius = 2.0;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);

            Location spawnLoc = player.getLocation().add(x, 1, z);
            Bee bee = (Bee) player.getWorld().spawnEntity(spawnLoc, EntityType.BEE);
            // Bees start calm and only become angry when the timer below gives them a target.
            bee.setAnger(0);

            // Set custom name
            bee.setCustomName(ColorUtil.format("&e" + player.getName() + "'s Bee"));
            bee.setCustomNameVisible(true);
            bee.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer

            // Make bees follow player
            new BukkitRunnable() {
                // This counts runs, not game ticks, because the timer runs every 5 ticks. The
                // 600-run limit is therefore 3000 game ticks, though the cleanup task normally
                // removes the bee first.
                int ticks = 0;
                @Override
                public void run() {
                    ticks++;
                    if (!bee.isValid() || ticks >= 20 * 30) {
                        this.cancel();
                        return;
                    }

                    // Check for nearby targets every second
                    if (ticks % 20 == 0) {
                        // ticks % 20 == 0 holds on every 20th run, which is once every 100 game
                        // ticks with this timer's 5-tick period.
                        for (Entity entity : bee.getNearbyEntities(5, 5, 5)) {
                            // The bees list is complete by now because this timer first runs 20
                            // ticks after scheduling, long after the loop has added every bee. The
                            // escort therefore never targets its own members.
                            if (entity instanceof LivingEntity && entity != player && !bees.contains(entity)) {
                                if (entity instanceof Player targetPlayer &&
                                        plugin.isTrusted(targetPlayer.getUniqueId())) {
                                    continue; // Skip trusted players
                                }
                                // Set bee to attack
                                bee.setAnger(100);
                                // break keeps the first acceptable entity the search returns, not
                                // the closest one.
                                bee.setTarget((LivingEntity) entity);
                                break;
                            }
                        }
                    }

                    // Pull bees back if they stray too far from the player, or are left in another world
                    if (!bee.getWorld().equals(player.getWorld())
                            || bee.getLocation().distance(player.getLocation()) > 10) {
                        // The world comparison comes first because Location.distance throws when
                        // the two locations are in different worlds. The target is cleared so the
                        // bee doesn't head straight back to a far enemy after teleporting within
                        // one block of the player.
                        bee.setTarget(null);
                        bee.teleport(player.getLocation().add(
                                (Math.random() - 0.5) * 2,
                                1,
                                (Math.random() - 0.5) * 2
                        ));
                    }
                }
            }.runTaskTimer(plugin, 20, 5);

            // Added after its timer is scheduled. This is safe only because that timer's first run
            // is delayed.
            bees.add(bee);
        }
        return bees;
    }

    /**
     * Every tick it spawns 5 dust particles at random inside a 3×2×3 box around the player and
     * plays a soft buzz every 20 ticks. It stops after 200 ticks, well before the 600-tick bee
     * lifetime ends.
     */
    private void createYellowBeeParticles(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Create yellow particle trail around player
                for (int i = 0; i < 5; i++) {
                    double offsetX = (Math.random() - 0.5) * 3;
                    double offsetY = Math.random() * 2;
                    double offsetZ = (Math.random() - 0.5) * 3;

                    Location particleLoc = player.getLocation().add(offsetX, offsetY, offsetZ);
                    player.getWorld().spawnParticle(
                            Particle.REDSTONE,
                            particleLoc, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(255, 223, 0), 0.7f)
                    );
                }

                // Play bee sound occasionally
                if (ticks % 20 == 0) {
                    player.playSound(player.getLocation(),
                            Sound.ENTITY_BEE_LOOP, 0.3f, 1.2f);
                }

                // Cancel after 10 seconds
                if (ticks >= 20 * 10) {
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Static, because it needs nothing from the token except the plugin and UUID passed in.
     */
    private static class StingerPoisonListener implements Listener {
        private final XTokenSMP plugin;
        private final UUID playerUUID;

        public StingerPoisonListener(XTokenSMP plugin, Player player) {
            this.plugin = plugin;
            this.playerUUID = player.getUniqueId();
        }

        @EventHandler
        public void onEntityDamage(EntityDamageByEntityEvent event) {
            // Only direct hits count: the damager must be the owner player entity itself.
            if (!(event.getDamager() instanceof Player)) return;

            Player damager = (Player) event.getDamager();
            if (!damager.getUniqueId().equals(playerUUID)) return;

            if (!(event.getEntity() instanceof LivingEntity)) return;

            LivingEntity victim = (LivingEntity) event.getEntity();

            // Skip trusted players
            if (victim instanceof Player targetPlayer &&
                    plugin.isTrusted(targetPlayer.getUniqueId())) {
                return;
            }

            // Apply poison effect
            victim.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 20 * 5, 0));

            // Bee-themed particles
            Location victimLoc = victim.getLocation().add(0, 1, 0);
            // The burst spawns one block above the victim's feet, around body height.
            victim.getWorld().spawnParticle(
                    Particle.REDSTONE,
                    victimLoc, 10, 0.3, 0.3, 0.3, 0.05,
                    new Particle.DustOptions(Color.fromRGB(255, 223, 0), 1.0f)
            );

            // Play bee sting sound
            victim.getWorld().playSound(victimLoc,
                    Sound.ENTITY_BEE_STING, 0.8f, 1.0f);
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_BEE_LOOP_AGGRESSIVE, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_BEE_LOOP, 0.8f, 1.2f);

        // Shoot bees at nearest enemy
        shootBeeSwarm(player);
    }

    /**
     * Picks the closest untrusted player found in a 20-block box, comparing true straight-line
     * distance, and fires five projectiles at them.
     */
    private void shootBeeSwarm(Player player) {
        // Find nearest enemy
        Player nearestEnemy = null;
        double nearestDistance = Double.MAX_VALUE;

        for (Entity entity : player.getNearbyEntities(20, 20, 20)) {
            if (entity instanceof Player target) {
                if (plugin.isTrusted(target.getUniqueId())) {
                    continue; // Skip trusted players
                }

                double distance = player.getLocation().distance(target.getLocation());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestEnemy = target;
                }
            }
        }

        // With no eligible player, only the caster sees the message and nothing is fired.
        if (nearestEnemy == null) {
            player.sendMessage("§cNo valid targets found!");
            return;
        }

        // Shoot bees in a burst
        final Player targetPlayer = nearestEnemy;

        for (int i = 0; i < 5; i++) {
            // i * 3 gives launch delays of 0, 3, 6, 9 and 12 ticks. The direction is worked out
            // when each one fires, so later bees aim at the target's newer position.
            final long delay = i * 3;
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Calculate direction to target
                    Vector direction = targetPlayer.getLocation().toVector()
                            .subtract(player.getLocation().toVector()).normalize();

                    // Add some randomness
                    direction.add(new Vector(
                            (Math.random() - 0.5) * 0.3,
                            (Math.random() - 0.5) * 0.3,
                            (Math.random() - 0.5) * 0.3
                    ));

                    // Create bee projectile
                    createBeeProjectile(player, targetPlayer, direction);
                }
            }.runTaskLater(plugin, delay);
        }
    }

    /**
     * Steps a point along a fixed direction, checking each tick whether the target is within a
     * 1-block box. The projectile does not steer after launch.
     */
    private void createBeeProjectile(Player shooter, Player target, Vector direction) {
        Location startLoc = shooter.getEyeLocation();

        new BukkitRunnable() {
            Location currentLoc = startLoc.clone();
            // Each tick the point moves by a clone of direction scaled by 0.8. Scaling direction
            // itself would compound every tick and make the projectile speed up.
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Move projectile
                currentLoc.add(direction.clone().multiply(0.8));

                // Particle trail
                currentLoc.getWorld().spawnParticle(
                        Particle.REDSTONE,
                        currentLoc, 2, 0.1, 0.1, 0.1, 0,
                        new Particle.DustOptions(Color.fromRGB(255, 223, 0), 1.0f)
                );

                // Check for collision with target
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1, 1, 1)) {
                    // Only the chosen target can be hit. Other entities in the way are passed
                    // through.
                    if (entity instanceof Player && entity.equals(target)) {
                        // Deal damage
                        target.damage(4.0, shooter);

                        // Apply poison effect
                        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 20 * 3, 0));

                        // Create explosion effect
                        for (int i = 0; i < 10; i++) {
                            target.getWorld().spawnParticle(
                                    Particle.REDSTONE,
                                    target.getLocation().add(0, 1, 0), 1, 0.3, 0.3, 0.3, 0,
                                    new Particle.DustOptions(Color.fromRGB(255, 223, 0), 1.0f)
                            );
                        }

                        target.playSound(target.getLocation(),
                                Sound.ENTITY_BEE_STING, 1.0f, 1.0f);

                        this.cancel();
                        return;
                    }
                }

                // Check for solid blocks or expired
                if (currentLoc.getBlock().getType().isSolid() || ticks > 100) {
                    // ticks > 100 lets the projectile take 101 steps. With a unit-length aim plus
                    // up to ±0.15 jitter per axis, that is roughly 80 blocks.
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
