/*
 * Gives a token an area-blast primary ability and a TNT-throwing secondary one. The primary makes
 * the user invulnerable and animates a ring of flame and smoke growing to 14 blocks at their
 * starting spot. Thirty ticks later a task plays the blast and strikes effect-only lightning. It
 * then knocks back, damages and ignites non-trusted living entities in a 14-block box around the
 * user's current position, and clears the invulnerability. The secondary spawns primed TNT two
 * blocks in front of the user's eyes with a three-second fuse and launches it along the view
 * direction.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class CreeperToken extends MobToken {
    /**
     * Used for the random offsets of the effect-only lightning.
     */
    private final Random random = new Random();

    public CreeperToken(XTokenSMP plugin) {
        super(
                plugin,
                "creeper",
                "Creeper Token",
                "Explosive Charge",
                "Creates explosion at target location",
                15,
                "TNT Throw",
                "Throws TNT where player is looking",
                20,
                1005,
                15
        );
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 1.5f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.3f, 1.8f);
        animateExplosion(player.getLocation(), 14);
        // Invulnerability covers the 30-tick windup. It is cleared only at the end of the delayed
        // task below.
        player.setInvulnerable(true);
        new BukkitRunnable() {
            @Override
            public void run() {
                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.7f);
                player.playSound(player.getLocation(), Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 1.0f, 1.2f);

                player.getWorld().spawnParticle(Particle.EXPLOSION_HUGE, player.getLocation(), 5, 3, 0.5, 3, 0);
                player.getWorld().spawnParticle(Particle.LAVA, player.getLocation(), 50, 4, 1, 4, 0.1);
                // Five visual strikes within plus or minus 5 blocks on x and z.
                // strikeLightningEffect deals no damage and starts no fire.
                for (int i = 0; i < 5; i++) {
                    Location lightningLoc = player.getLocation().clone().add(
                            (random.nextDouble() * 10) - 5,
                            0,
                            (random.nextDouble() * 10) - 5
                    );
                    player.getWorld().strikeLightningEffect(lightningLoc);
                }
                // Uses the user's position when the task runs, not where the ring animation was
                // centred.
                for (Entity entity : player.getNearbyEntities(14, 14, 14)) {
                    if (entity instanceof LivingEntity && entity != player) {
                        if (entity instanceof Player targetPlayer) {
                            if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                                continue;
                            }
                        }

                        LivingEntity livingEntity = (LivingEntity) entity;

                        double distance = entity.getLocation().distance(player.getLocation());
                        // Knockback falls off linearly to zero at 16 blocks. An entity 4 blocks
                        // away gets 1 - 4/16 = 0.75, which gives a horizontal push of 2.25. Box
                        // corners can be more than 16 blocks away, and the max clamps them to 0.
                        double powerFactor = Math.max(0, 1 - (distance / 16));

                        Vector knockbackDirection = entity.getLocation().toVector()
                                .subtract(player.getLocation().toVector())
                                .normalize()
                                .multiply(3 * powerFactor);

                        // The fixed upward 1.2 lifts every hit entity, even one with zero
                        // horizontal power.
                        entity.setVelocity(knockbackDirection.add(new Vector(0, 1.2, 0)));
                        // The 16 damage is the same at any distance and is credited to the user.
                        // Fire lasts 60 ticks (3 seconds).
                        livingEntity.damage(16.0, player);
                        entity.setFireTicks(60);
                    }
                }
                player.setInvulnerable(false);

            }
        }.runTaskLater(plugin, 30L);
    }

    private void animateExplosion(Location center, double radius) {
        new BukkitRunnable() {
            // center is fixed at activation, so the animation stays put even if the player moves.
            double currentRadius = 0.5;
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                if (ticks % 5 == 0) {
                    center.getWorld().playSound(center, Sound.ENTITY_CREEPER_HURT, 0.5f, 1.0f);
                }

                // The particle count scales with the ring size. A radius of 0.5 gives 10 particles
                // and 1.2 gives 24, so points stay about equally spaced.
                double particleCount = currentRadius * 20;
                for (int i = 0; i < particleCount; i++) {
                    double angle = (i / particleCount) * 2 * Math.PI;
                    double x = currentRadius * Math.cos(angle);
                    double z = currentRadius * Math.sin(angle);

                    Location particleLoc = center.clone().add(x, 0.1, z);
                    center.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0, 0, 0, 0);
                    if (i % 3 == 0) {
                        center.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc, 1, 0, 0, 0, 0);
                    }
                }

                // Grows by radius/20, which is 0.7 per tick for 14. The first ring is drawn at 0.5
                // and the twentieth at 13.8, and then the check below cancels.
                currentRadius += radius / 20;

                if (currentRadius >= radius || ticks >= 20) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_TNT_PRIMED, 0.8f, 1.2f);

        throwTNT(player);
    }

    private void throwTNT(Player player) {
        Vector direction = player.getEyeLocation().getDirection();
        // clone keeps direction a unit vector for the velocity below. The spawn point is 2 blocks
        // ahead of the eyes.
        Location tntLoc = player.getEyeLocation().add(direction.clone().multiply(2));

        TNTPrimed tnt = player.getWorld().spawn(tntLoc, TNTPrimed.class);
        // The fuse is 60 ticks (3 seconds). Setting the source ties the explosion to the player.
        tnt.setFuseTicks(60);
        tnt.setSource(player);
        tnt.setVelocity(direction.multiply(1.5));

        tntLoc.getWorld().spawnParticle(Particle.FLAME, tntLoc, 10, 0.2, 0.2, 0.2, 0.1);
        tntLoc.getWorld().spawnParticle(Particle.SMOKE_LARGE, tntLoc, 5, 0.1, 0.1, 0.1, 0.05);
    }
}
