/*
 * Gives the skeleton token two arrow abilities that spawn real Arrow entities and pass each one to
 * a shared cleanup task. The primary ability draws one burst of sky particles. It then runs a
 * 40-tick task that drops arrows straight down from 25 to 35 blocks above random points within 30
 * blocks of where the caster stood. The secondary ability fires an arrow along the caster's
 * current aim every 5 ticks for 100 ticks. Both abilities set the caster as shooter, make the
 * arrows critical and block pickup. scheduleArrowRemoval then deletes each arrow once it lands,
 * dies or reaches 160 ticks.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class SkeletonToken extends MobToken {

    /**
     * One Random is shared by every effect of this token instance and supplies both the positions
     * and the per-tick arrow count.
     */
    private final Random random = new Random();

    public SkeletonToken(XTokenSMP plugin) {
        super(plugin, "skeleton", "Skeleton Token", "Arrow Rain",
                "Calls forth spectral arrows from the sky in 30-block radius for 2s", 15,
                "Continuous Arrows", "Shoot arrows continuously where looking for 5 seconds", 20, 1002, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_SKELETON_AMBIENT, 1.5F, 1.0F);
        player.playSound(player.getLocation(), Sound.WEATHER_RAIN, 1.0F, 1.2F);
        player.playSound(player.getLocation(), Sound.BLOCK_GRAVEL_FALL, 0.8F, 0.8F);

        // Create sky effect
        createSkyEffects(player);

        // Start arrow rain
        startArrowRain(player);
    }

    /**
     * Drawn once at activation and never repeated. It places 100 cloud points within 30 blocks
     * horizontally and 20 to 30 blocks up, with large smoke added on every third point.
     */
    private void createSkyEffects(Player player) {
        Location center = player.getLocation();

        // Create cloud/smoke particles in sky
        for (int i = 0; i < 100; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double radius = random.nextDouble() * 30;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = 20 + random.nextDouble() * 10;

            Location skyLoc = center.clone().add(x, y, z);

            // Cloud particles
            center.getWorld().spawnParticle(Particle.CLOUD, skyLoc,
                    1, 0.5, 0.5, 0.5, 0.02);

            // Smoke particles
            if (i % 3 == 0) {
                center.getWorld().spawnParticle(Particle.SMOKE_LARGE, skyLoc,
                        1, 0.3, 0.3, 0.3, 0.01);
            }
        }
    }

    private void startArrowRain(Player player) {
        // The rain is anchored at the caster's position at activation, so moving afterwards does
        // not move the rain.
        Location center = player.getLocation();

        new BukkitRunnable() {
            int ticks = 0;
            int totalArrows = 0;
            final int maxArrows = 100; // Total arrow cap
            final int maxTicks = 40; // 2 seconds (20 ticks per second)

            @Override
            public void run() {
                ticks++;

                // ticks is incremented first, so runs 1 to 40 spawn arrows and the 41st run only
                // cancels.
                if (totalArrows >= maxArrows || ticks > maxTicks) {
                    cancel();
                    return;
                }

                // Spawn multiple arrows per tick for heavy rain effect, spread over the whole rain
                int arrowsThisTick = Math.min(maxArrows / maxTicks + random.nextInt(2), maxArrows - totalArrows);

                // maxArrows / maxTicks is 100 / 40 = 2 in integer division, plus 0 or 1 at random,
                // so each tick spawns 2 or 3 arrows. Over 40 ticks that gives 80 to 120, and the
                // min with the remaining count holds the total at 100.
                for (int i = 0; i < arrowsThisTick; i++) {
                    // Random position within 30-block radius from player's X,Z coordinates
                    double angle = random.nextDouble() * 2 * Math.PI;
                    double distance = random.nextDouble() * 30;
                    double x = distance * Math.cos(angle);
                    double z = distance * Math.sin(angle);

                    double y = 25 + random.nextDouble() * 10; // High in the sky

                    Location skyLoc = center.clone().add(x, y, z);
                    // The target keeps the spawn point's x and z and takes the y of the highest
                    // block in that column, reached by offsetting from center's y. Since x and z
                    // match, the velocity below points along y only, at 2.5 blocks per tick.
                    Location targetLoc = center.clone().add(x, center.getWorld().getHighestBlockYAt((int)(center.getX() + x), (int)(center.getZ() + z)) - center.getY(), z);

                    // Calculate velocity pointing down
                    Vector velocity = targetLoc.toVector().subtract(skyLoc.toVector()).normalize().multiply(2.5);

                    // Spawn arrow
                    Arrow arrow = center.getWorld().spawn(skyLoc, Arrow.class);
                    arrow.setShooter(player);
                    arrow.setVelocity(velocity);
                    arrow.setCritical(true);
                    arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                    arrow.addScoreboardTag("skeleton_arrow");

                    // Schedule arrow removal after at most 8 seconds
                    scheduleArrowRemoval(arrow);

                    // Arrow falling particles
                    skyLoc.getWorld().spawnParticle(Particle.CLOUD, skyLoc,
                            1, 0.1, 0.1, 0.1, 0.01);

                    // totalArrows feeds both the cap check at the start of each run and the min
                    // that sizes each tick's batch.
                    totalArrows++;
                }

                // Play rain sounds
                if (ticks % 10 == 0) {
                    center.getWorld().playSound(center, Sound.WEATHER_RAIN, 0.6F, 1.2F);
                    center.getWorld().playSound(center, Sound.ENTITY_ARROW_SHOOT, 0.4F, 0.9F);
                }

                // Create falling rain particles
                for (int i = 0; i < 10; i++) {
                    double angle = random.nextDouble() * 2 * Math.PI;
                    double distance = random.nextDouble() * 30;
                    double x = distance * Math.cos(angle);
                    double z = distance * Math.sin(angle);
                    double y = 15 + random.nextDouble() * 10;

                    Location rainLoc = center.clone().add(x, y, z);

                    // Rain drip particles
                    center.getWorld().spawnParticle(Particle.DRIP_WATER, rainLoc,
                            1, 0, -0.5, 0, 0.1);
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Checks the arrow every tick. It is removed as soon as it is on the ground, dead or invalid,
     * or after 160 checks (8 seconds), so a landed arrow disappears at once instead of staying
     * stuck in a block. The isDead test skips remove for an arrow that is already gone.
     */
    private void scheduleArrowRemoval(Arrow arrow) {
        new BukkitRunnable() {
            int checkTicks = 0;
            final int maxTicks = 160; // 8 seconds

            @Override
            public void run() {
                checkTicks++;

                // Check if arrow should be removed
                if (checkTicks >= maxTicks || arrow.isDead() || !arrow.isValid() || arrow.isOnGround()) {
                    if (!arrow.isDead()) {
                        arrow.remove();
                    }
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_SKELETON_AMBIENT, 1.5F, 1.0F);
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0F, 1.2F);

        startContinuousArrowShoot(player);
    }

    private void startContinuousArrowShoot(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 100; // 5 seconds (20 ticks per second)

            @Override
            public void run() {
                ticks++;

                // Cancels on the 101st run. The shots fire on ticks 5, 10, and so on up to 100,
                // giving 20 arrows in all.
                if (ticks > maxTicks) {
                    cancel();
                    return;
                }

                // Shoot arrow every 5 ticks in looking direction
                if (ticks % 5 == 0) {
                    // The aim is read again for every shot, so the stream follows where the player
                    // is looking.
                    Vector direction = player.getEyeLocation().getDirection();
                    // Each arrow spawns 2 blocks out along the aim, placing it outside the
                    // shooter's own hitbox.
                    Location arrowLoc = player.getEyeLocation().add(direction.clone().multiply(2));

                    // Spawn arrow
                    Arrow arrow = player.getWorld().spawn(arrowLoc, Arrow.class);
                    arrow.setShooter(player);
                    // multiply changes direction in place, which does not move the spawn point
                    // because arrowLoc was built from a clone. The arrow leaves at 3 blocks per
                    // tick.
                    arrow.setVelocity(direction.multiply(3));
                    arrow.setCritical(true);
                    arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                    arrow.addScoreboardTag("skeleton_continuous_arrow");

                    // Schedule arrow removal
                    scheduleArrowRemoval(arrow);

                    // Arrow particles
                    arrowLoc.getWorld().spawnParticle(Particle.CRIT, arrowLoc,
                            3, 0.1, 0.1, 0.1, 0.1);

                    // Shooting sound
                    player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 0.5F, 1.0F);
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }
}
