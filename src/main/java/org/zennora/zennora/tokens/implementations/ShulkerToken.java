/*
 * Gives the shulker token its two abilities. The primary ability plays sounds, then starts three
 * separate effects: a particle field that follows the caster, an expanding particle sphere, and a
 * one-time pass over nearby players. That pass levitates every other untrusted player within a
 * 30-block box and starts a particle spiral on each one. The secondary ability fires five spread
 * projectiles. Each is launched by a delayed task and then moved every tick until it hits an
 * untrusted player, enters a solid block or times out. The repeating tasks share no state; each
 * keeps its own tick counter and cancels itself.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class ShulkerToken extends MobToken {

    public ShulkerToken(XTokenSMP plugin) {
        super(plugin, "shulker", "Shulker Token", "Void Levitation",
                "Causes enemies to levitate", 15, "Levitation Projectiles",
                "Fires multiple projectiles that cause Levitation II", 20, 1026, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_SHULKER_AMBIENT, 1.0F, 1.0F);
        player.playSound(player.getLocation(), Sound.ENTITY_SHULKER_SHOOT, 1.0F, 1.0F);
        player.playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_FRAME_FILL, 0.8F, 0.7F);

        // The cast position is captured once, so the levitation search is centred where the caster
        // stood at activation. The particle tasks instead read the caster's live position on each
        // run.
        Location playerLoc = player.getLocation();

        // Create void field effect around player
        createVoidLevitationEffect(player);

        // Apply levitation to nearby enemies
        applyLevitationToEnemies(player, playerLoc);

        // Create expanding void sphere
        createExpandingVoidSphere(player);
    }

    /**
     * Runs every 2 ticks for 100 runs, so the field lasts 200 ticks (10 seconds) and follows the
     * caster as they move.
     */
    private void createVoidLevitationEffect(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                Location loc = player.getLocation();

                // Spawn levitation glitter particles around player
                player.getWorld().spawnParticle(Particle.PORTAL, loc.add(0, 1, 0),
                        30, 1, 1, 1, 0.2);

                // The add above moved loc up one block in place, so these particles and the dragon
                // breath orbs are centred at chest height rather than at the feet.
                player.getWorld().spawnParticle(Particle.END_ROD, loc,
                        15, 0.8, 0.8, 0.8, 0.1);

                // Dragon breath for extra stylish effect
                if (ticks % 3 == 0) {
                    // On every third run (every 6 ticks), five orbs are placed up to 2 blocks to
                    // each side and up to 3 blocks above that raised point.
                    for (int i = 0; i < 5; i++) {
                        Location orbLoc = loc.clone().add(
                                (Math.random() - 0.5) * 4,
                                Math.random() * 3,
                                (Math.random() - 0.5) * 4
                        );

                        player.getWorld().spawnParticle(Particle.DRAGON_BREATH, orbLoc,
                                1, 0, 0, 0, 0);
                    }
                }

                if (ticks >= 100) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    /**
     * Only Player entities are affected; mobs, the caster and trusted players are skipped.
     * getNearbyEntities takes half-extents, so the search covers a 60-block box around center
     * rather than a sphere.
     */
    private void applyLevitationToEnemies(Player player, Location center) {
        // Get all entities within 30 block radius
        Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(center, 30, 30, 30);

        for (Entity entity : nearbyEntities) {
            if (entity instanceof Player && !entity.equals(player) && !plugin.isTrusted(entity.getUniqueId())) {
                Player target = (Player) entity;

                // Apply levitation effect
                target.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 160, 1)); // 8 seconds, level 2

                // Create levitation effect around enemy
                createLevitationParticles(target);

                // Play effect sound
                target.playSound(target.getLocation(), Sound.ENTITY_SHULKER_BULLET_HIT, 0.8F, 1.2F);
            }
        }


    }

    /**
     * Each run raises the ring by 0.1 block and turns it 10 degrees. Eight points 45 degrees
     * apart, 1.5 blocks out from the target, make up each ring.
     */
    private void createLevitationParticles(Player target) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Stops early if the target leaves, so the task does not keep drawing around an
                // offline player.
                if (!target.isOnline()) {
                    cancel();
                    return;
                }

                Location loc = target.getLocation();

                // Create rising particle effect
                target.getWorld().spawnParticle(Particle.PORTAL, loc.add(0, 1, 0),
                        20, 0.5, 1, 0.5, 0.2);

                target.getWorld().spawnParticle(Particle.END_ROD, loc,
                        10, 0.3, 0.5, 0.3, 0.1);

                // Spiral upward particles
                double radius = 1.5;
                // Height grows from 0.1 on the first run to 8.0 on the eightieth, measured from
                // the point raised by loc.add above.
                double height = ticks * 0.1;

                for (int i = 0; i < 8; i++) {
                    double angle = Math.toRadians((i * 45) + (ticks * 10));
                    double x = loc.getX() + (radius * Math.cos(angle));
                    double z = loc.getZ() + (radius * Math.sin(angle));

                    Location spiralLoc = new Location(loc.getWorld(), x, loc.getY() + height, z);

                    loc.getWorld().spawnParticle(Particle.DRAGON_BREATH, spiralLoc,
                            1, 0, 0, 0, 0);
                }

                if (ticks >= 80) { // As long as the levitation (160 ticks)
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    /**
     * The shell grows by 1.5 blocks every 4 ticks and is re-centred on the caster each run. It
     * cancels once radius reaches 30, which takes 20 runs (80 ticks).
     */
    private void createExpandingVoidSphere(Player player) {
        new BukkitRunnable() {
            double radius = 0;
            @Override
            public void run() {
                radius += 1.5;

                Location center = player.getLocation();

                // Create expanding sphere of void particles
                for (int phi = 0; phi < 180; phi += 20) {
                    // phi steps from 0 to 160 and theta from 0 to 340, both by 20 degrees, giving
                    // 9 by 18 = 162 points per shell. Because phi never reaches 180, the point
                    // directly below the centre is never drawn.
                    for (int theta = 0; theta < 360; theta += 20) {
                        double phiRad = Math.toRadians(phi);
                        double thetaRad = Math.toRadians(theta);

                        // Spherical-to-Cartesian conversion with y as the polar axis, so phi 0
                        // lies straight above the centre.
                        double x = center.getX() + (radius * Math.sin(phiRad) * Math.cos(thetaRad));
                        double y = center.getY() + (radius * Math.cos(phiRad));
                        double z = center.getZ() + (radius * Math.sin(phiRad) * Math.sin(thetaRad));

                        Location particleLoc = new Location(center.getWorld(), x, y, z);

                        center.getWorld().spawnParticle(Particle.PORTAL, particleLoc,
                                1, 0, 0, 0, 0);

                        // Occasional end rod particles
                        if (Math.random() < 0.3) {
                            center.getWorld().spawnParticle(Particle.END_ROD, particleLoc,
                                    1, 0, 0, 0, 0);
                        }
                    }
                }

                if (radius >= 30) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 4);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_SHULKER_SHOOT, 1.0F, 1.0F);

        fireLevitationProjectiles(player);
    }

    /**
     * The eye location and aim are read once, so all five shots use the aim from the moment of
     * casting even though the later shots launch after a delay.
     */
    private void fireLevitationProjectiles(Player player) {
        Vector baseDirection = player.getEyeLocation().getDirection();
        Location startLoc = player.getEyeLocation();

        // Fire 5 projectiles with spread
        for (int i = 0; i < 5; i++) {
            Vector direction = baseDirection.clone();

            // Add spread -40, -20, 0, +20, +40
            double spreadAngle = Math.toRadians((i - 2) * 20);
            // Rotating around Y keeps each shot's pitch, so the fan spreads only left and right.
            direction.rotateAroundY(spreadAngle);

            // Create projectile with delay
            createLevitationProjectile(startLoc, direction, player, i * 5L);
        }
    }

    /**
     * delay is i * 5 ticks, so the five shots launch at 0, 5, 10, 15 and 20 ticks. The outer task
     * waits out that delay once and then starts the inner task, which moves the projectile every
     * tick.
     */
    private void createLevitationProjectile(Location startLoc, Vector direction, Player shooter, long delay) {
        new BukkitRunnable() {
            public void run() {
                new BukkitRunnable() {
                    // Each projectile works on a clone because add moves currentLoc in place every
                    // tick; sharing startLoc would shift the starting point of every later shot.
                    Location currentLoc = startLoc.clone();
                    int ticks = 0;

                    @Override
                    public void run() {
                        ticks++;

                        // Move projectile
                        currentLoc.add(direction.clone().multiply(1.5));

                        // Spawn projectile particles
                        currentLoc.getWorld().spawnParticle(Particle.PORTAL, currentLoc,
                                3, 0.2, 0.2, 0.2, 0.1);

                        currentLoc.getWorld().spawnParticle(Particle.END_ROD, currentLoc,
                                1, 0.1, 0.1, 0.1, 0.05);

                        // Check for player collision
                        for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 1.5, 1.5)) {
                            // The first untrusted player found who is not the shooter takes the
                            // hit and ends the projectile, so one shot damages at most one player.
                            // Trusted players are passed over and the search continues.
                            if (entity instanceof Player && !entity.equals(shooter)) {
                                Player target = (Player) entity;

                                // Don't hit trusted players
                                if (plugin.isTrusted(target.getUniqueId())) continue;

                                // Deal 2 hearts damage and apply levitation
                                target.damage(4.0, shooter);
                                target.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 120, 1)); // 6 seconds, level 2

                                // Impact effect
                                for (int i = 0; i < 15; i++) {
                                    target.getWorld().spawnParticle(Particle.PORTAL,
                                            target.getLocation().add(0, 1, 0), 1, 0.3, 0.3, 0.3, 0.1);
                                }

                                target.playSound(target.getLocation(), Sound.ENTITY_SHULKER_BULLET_HIT, 1.0F, 1.0F);
                                // Returning here skips the block and timeout check below for this
                                // run.
                                cancel();
                                return;
                            }
                        }

                        // Check for block collision or timeout
                        if (currentLoc.getBlock().getType().isSolid() || ticks > 80) { // 4 seconds max
                            // Impact effect
                            for (int i = 0; i < 10; i++) {
                                currentLoc.getWorld().spawnParticle(Particle.PORTAL, currentLoc,
                                        1, 0.5, 0.5, 0.5, 0.1);
                            }
                            // Reached when the new position is inside a solid block or on the 81st
                            // move, about 121.5 blocks out at 1.5 blocks per move. Player
                            // collision is checked first, so a player near the point where a shot
                            // enters a wall is still hit.
                            cancel();
                        }
                    }
                }.runTaskTimer(plugin, 0, 1);
            }
        }.runTaskLater(plugin, delay);

    }
}
