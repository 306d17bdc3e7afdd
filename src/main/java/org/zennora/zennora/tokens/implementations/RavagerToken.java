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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class RavagerToken extends MobToken {

    public RavagerToken(XTokenSMP plugin) {
        super(plugin, "ravager", "Ravager Token", "Rampage Charge", "Charges forward damaging enemies",
                15, "Air Dash", "Forward dash that works in air too", 20, 1017, 20);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.0F, 1.0F);
        player.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ATTACK, 0.8F, 0.9F);

        // Ground crack effect at player's location
        createGroundCrackEffect(player.getLocation());

        // Shock pulse effect expanding in all directions
        createShockPulseEffect(player.getLocation(), 20.0);

        // Apply knockback and damage to nearby entities
        applyKnockbackAndDamage(player);
    }

    /**
     * All 100 bursts take their texture from the block under the original location.
     */
    private void createGroundCrackEffect(Location location) {
        // Scatter debris particles randomly around the center
        for (int i = 0; i < 100; i++) {
            // The radius is uniform in 0–3, so debris clusters toward the center instead of
            // spreading evenly over the disc.
            double radius = Math.random() * 3;
            double angle = Math.random() * 2 * Math.PI;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            Location crackLoc = location.clone().add(x, 0.1, z);

            // Debris particle effect
            location.getWorld().spawnParticle(Particle.BLOCK_CRACK, crackLoc, 3, 0.2, 0, 0.2, 0,
                    location.getBlock().getRelative(0, -1, 0).getBlockData());
        }
    }

    /**
     * The ring grows one block per tick from radius 1 and is cancelled once radius reaches
     * maxRadius. With 20.0 that draws 19 rings over 19 ticks. The center is fixed at activation
     * and does not follow the player.
     */
    private void createShockPulseEffect(Location center, double maxRadius) {
        new BukkitRunnable() {
            private double radius = 1.0;

            @Override
            public void run() {
                // Create a circular ring of particles at current radius
                int particleCount = (int) (radius * 8);

                // The point count scales with circumference. At radius 5 there are 40 points,
                // about 0.79 blocks apart, and that spacing holds at every radius.
                for (int i = 0; i < particleCount; i++) {
                    double angle = (2 * Math.PI * i) / particleCount;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);
                    Location particleLoc = center.clone().add(x, 0.1, z);

                    // Smoke ring effect
                    center.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc, 1, 0, 0, 0, 0);

                    // Add some clouds for more visual impact
                    if (i % 3 == 0) {
                        center.getWorld().spawnParticle(Particle.CLOUD, particleLoc, 1, 0, 0, 0, 0.05);
                    }
                }

                // Play pulsing sound effect
                if (radius % 4 < 1) { // Only play sound every few waves
                    // radius only holds whole numbers, so this fires at radius 4, 8, 12 and 16.
                    center.getWorld().playSound(center, Sound.BLOCK_STONE_BREAK, 0.5F, 0.8F);
                }

                radius += 1.0;

                // Stop when max radius is reached
                if (radius >= maxRadius) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Affects every living entity near the caster except trusted players. The caster is never in
     * the list, because getNearbyEntities on an entity leaves out that entity.
     */
    private void applyKnockbackAndDamage(Player player) {
        Location playerLoc = player.getLocation();

        // Get all entities in a 20-block radius
        for (Entity entity : player.getNearbyEntities(20, 20, 20)) {
            // The 20-block box reaches about 34.6 blocks at its corners, so the distance check
            // below trims it to a sphere. Knockback falls off linearly. At 5 blocks the strength
            // is 3 × (1 − 5/20) = 2.25, and the vertical push is 0.3 × 2.25 = 0.675. At 20 blocks
            // both are zero. setHealth skips armor, and it floors health at 1.0, so this hit never
            // kills.
            if (entity instanceof LivingEntity livingEntity) {
                // Don't affect trusted players
                if (entity instanceof Player targetPlayer) {
                    // Trusted players are skipped before any distance, knockback or damage work.
                    if (plugin.isTrusted(targetPlayer.getUniqueId())) continue;
                }

                // Calculate distance from player
                double distance = livingEntity.getLocation().distance(playerLoc);

                // Only affect entities within range
                if (distance <= 20.0) {
                    // Calculate knockback direction (away from player)
                    Vector knockbackDir = livingEntity.getLocation().toVector()
                            .subtract(playerLoc.toVector()).normalize();

                    // Scale knockback strength based on distance (closer = stronger)
                    double strength = 3.0 * (1.0 - (distance / 20.0));

                    // Apply vertical component to make a nice arc
                    knockbackDir.setY(0.3);

                    // Apply knockback velocity
                    livingEntity.setVelocity(knockbackDir.multiply(strength));

                    // Apply 5 hearts of damage (10 half-hearts)
                    livingEntity.setHealth(Math.max(1.0, livingEntity.getHealth() - 10.0));

                    // Spawn impact particle
                    livingEntity.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL,
                            livingEntity.getLocation().add(0, 1, 0), 5, 0.3, 0.3, 0.3, 0.05);
                }
            }
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 1.0F, 1.0F);
        player.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_STEP, 0.8F, 1.2F);

        performAirDash(player);
    }

    /**
     * getDirection is the unit look vector, so the ×3 velocity includes pitch. Looking straight up
     * launches the caster upward.
     */
    private void performAirDash(Player player) {
        // Get player's facing direction
        Vector dashDirection = player.getLocation().getDirection();

        // No Y-axis modification - dashes exactly where player looks
        // This allows the dash to work both on ground and in the air

        // Apply powerful dash velocity
        player.setVelocity(dashDirection.clone().multiply(3));

        // Create dash smoke trail particles
        createAirDashParticles(player, dashDirection);

        // Hit enemies during the dash, each once
        Set<UUID> hitEntities = new HashSet<>();

        // Hits are checked every tick for 15 ticks in a 4-block box around the moving caster.
        // hitEntities keeps each target to one hit per dash.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Check for enemies to hit
                for (Entity entity : player.getNearbyEntities(4, 4, 4)) {
                    if (entity instanceof LivingEntity && entity != player) {
                        LivingEntity target = (LivingEntity) entity;

                        // Don't hit trusted players
                        if (target instanceof Player) {
                            if (plugin.isTrusted(target.getUniqueId())) continue;
                        }
                        // add returns false for a UUID already hit, which skips that target. The
                        // push below uses the direction captured at activation, not where the
                        // caster looks now.
                        if (!hitEntities.add(target.getUniqueId())) continue;

                        // Deal 5 hearts of damage (10 half-hearts)
                        target.damage(10.0, player);

                        // Push target along the dash direction
                        target.setVelocity(dashDirection.clone().multiply(2.5));

                        // Large particle explosion on impact
                        for (int i = 0; i < 25; i++) {
                            target.getWorld().spawnParticle(Particle.EXPLOSION_LARGE,
                                    target.getLocation().add(0, 1, 0), 1, 0.5, 0.5, 0.5, 0.1);
                        }

                        // Play impact sound
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE,
                                1.0F, 0.8F);
                    }
                }

                // End dash after 15 ticks (0.75 seconds)
                if (ticks >= 15) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Draws 8 points, 0 to 4.9 blocks behind the caster, along the starting direction. It runs
     * every tick for 15 ticks, the same window as the dash hits.
     */
    private void createAirDashParticles(Player player, Vector direction) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                Location playerLoc = player.getLocation();

                // Spawn smoke trail particles behind the player
                for (int i = 0; i < 8; i++) {
                    double distance = i * 0.7;
                    Location trailLoc = playerLoc.clone()
                            .subtract(direction.clone().multiply(distance));

                    // Dark smoke trail
                    playerLoc.getWorld().spawnParticle(Particle.REDSTONE, trailLoc,
                            2, 0.2, 0.2, 0.2, 0,
                            new Particle.DustOptions(Color.fromRGB(64, 64, 64), 1.5F));

                    // Large smoke puffs
                    playerLoc.getWorld().spawnParticle(Particle.SMOKE_LARGE, trailLoc,
                            1, 0.1, 0.1, 0.1, 0.05);
                }

                // End trail after dash completes
                if (ticks >= 15) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }
}
