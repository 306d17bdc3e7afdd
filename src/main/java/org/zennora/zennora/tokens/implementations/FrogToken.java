/*
 * Gives a Frog-themed token two abilities. The primary ability grants the caster 30 seconds of
 * Jump Boost III and Speed II, then starts two self-cancelling particle loops that follow the
 * player and react to how fast they are moving. The secondary ability simulates a slimeball with
 * no projectile entity: a per-tick task moves a point along the caster's look direction and
 * searches a small box around it. The first player it finds, other than the caster and trusted
 * players, takes damage, poison and slowness, and then the task ends. Otherwise the task splashes
 * when the point enters a solid block or times out.
 */
package org.zennora.zennora.tokens.implementations;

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

public class FrogToken extends MobToken {

    public FrogToken(XTokenSMP plugin) {
        super(plugin, "frog", "Frog Token", "Tongue Lash",
                "Pulls enemies towards you", 15,
                "Poison Slimeball", "Fires poison slimeball that poisons and slows enemies", 20,
                1023, 15);
    }

    @Override
    public void activateAbility(Player player) {
        // Play frog sound effects
        player.playSound(player.getLocation(), Sound.ENTITY_FROG_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_FROG_STEP, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.BLOCK_SLIME_BLOCK_PLACE, 0.8f, 1.5f);

        // Apply frog jump boost
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 600, 2)); // Jump Boost III for 30 seconds

        // Apply speed for longer jumps
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1)); // Speed II for 30 seconds

        // Create jumping trail effect
        createSwampAgilityEffect(player);

        // Add lily pad trail effect
        createLilyPadTrail(player);
    }

    private void createSwampAgilityEffect(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // getLocation gives a copy, and add changes that copy in place. So both the
                // happy-villager and composter particles spawn one block above the feet.
                Location loc = player.getLocation();

                // Create green swamp mist particles
                player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                        loc.add(0, 1, 0),
                        15, 0.5, 0.5, 0.5, 0.1);

                // Add composter particles for swamp effect
                player.getWorld().spawnParticle(Particle.COMPOSTER,
                        loc,
                        10, 0.3, 0.3, 0.3, 0.05);

                // Slime particles when moving
                if (player.getVelocity().length() > 0.1) {
                    // The clone is taken from the already raised location, so these particles
                    // appear half a block above the feet.
                    player.getWorld().spawnParticle(Particle.SLIME,
                            loc.clone().subtract(0, 0.5, 0),
                            5, 0.2, 0, 0.2, 0.1);
                }

                // 600 runs every 3 ticks make 1800 ticks, which outlasts the 600-tick potion
                // effects.
                if (ticks >= 600) { // 90 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 3);
    }

    private void createLilyPadTrail(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Place lily pad particles when moving or jumping
                if (player.getVelocity().length() > 0.05) {
                    // The clone keeps the subtraction off the location that getLocation returned.
                    Location feetLoc = player.getLocation().clone().subtract(0, 0.1, 0);

                    // Create lily pad effect using composter and green particles
                    player.getWorld().spawnParticle(Particle.COMPOSTER,
                            feetLoc,
                            8, 0.3, 0, 0.3, 0.1);

                    // Water splash effect for jumps
                    player.getWorld().spawnParticle(Particle.DRIP_WATER,
                            feetLoc.clone().add(0, 0.2, 0),
                            3, 0.2, 0, 0.2, 0);

                    // Frog sounds when moving
                    if (ticks % 10 == 0) {
                        // The task runs every 2 ticks, so this sound plays at most once every 20
                        // ticks, and only if the player is moving on that run.
                        player.playSound(feetLoc, Sound.ENTITY_FROG_STEP, 0.3f, 1.2f);
                    }
                }

                // Ambient water particles around the player
                if (ticks % 5 == 0) {
                    // Runs every fifth run, which is every 10 ticks. It places one drip at a
                    // random point up to 1.5 blocks out on X and Z and up to 2 blocks up.
                    Location ambientLoc = player.getLocation().clone().add(
                            (Math.random() - 0.5) * 3,
                            Math.random() * 2,
                            (Math.random() - 0.5) * 3);

                    // Water droplets
                    player.getWorld().spawnParticle(Particle.DRIP_WATER,
                            ambientLoc,
                            1, 0, 0, 0, 0);
                }

                // 600 runs with a 2-tick period make 1200 ticks.
                if (ticks >= 600) { // 60 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Play tongue sound effect
        player.playSound(player.getLocation(), Sound.ENTITY_FROG_TONGUE, 1.0f, 1.0f);

        // Fire a poisonous slimeball
        firePoisonSlimeball(player);
    }

    private void firePoisonSlimeball(Player player) {
        // Get player's direction
        Vector direction = player.getEyeLocation().getDirection();
        // Both the start point and the look direction are fixed at the moment of the cast. Later
        // turning by the player does not steer the slimeball.
        Location startLoc = player.getEyeLocation();

        // Create projectile effect task
        new BukkitRunnable() {
            // The task owns this location and moves it forward in place each tick. Cloning keeps
            // it separate from startLoc.
            Location currentLoc = startLoc.clone();
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Move projectile forward
                currentLoc.add(direction.clone().multiply(1.2));

                // Create slimeball trail particles
                currentLoc.getWorld().spawnParticle(Particle.SLIME,
                        currentLoc,
                        3, 0.2, 0.2, 0.2, 0.05);

                // Add poison cloud effect
                currentLoc.getWorld().spawnParticle(Particle.COMPOSTER,
                        currentLoc,
                        2, 0.1, 0.1, 0.1, 0.05);

                // Check for entity collision
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 1.5, 1.5)) {
                    // The first qualifying player ends the task. So each slimeball hits at most
                    // one player, even when several are inside the 1.5-block box.
                    if (entity instanceof Player && !entity.equals(player)) {
                        Player target = (Player) entity;

                        // Don't damage trusted players
                        if (plugin.isTrusted(target.getUniqueId())) {
                            continue;
                        }

                        // Hit effect
                        target.damage(4.0, player); // 2 hearts damage

                        // Apply poison
                        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 160, 1)); // Poison II for 8
                                                                                                   // seconds

                        // Apply slowness
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 200, 1)); // Slowness II for 10
                                                                                                 // seconds

                        // Poison cloud effect on hit
                        for (int i = 0; i < 20; i++) {
                            // Spreads the burst across a 2 × 2 area around the target and up to 2
                            // blocks above the feet.
                            double offsetX = (Math.random() - 0.5) * 2;
                            double offsetY = Math.random() * 2;
                            double offsetZ = (Math.random() - 0.5) * 2;
                            Location particleLoc = target.getLocation().clone().add(offsetX, offsetY, offsetZ);
                            target.getWorld().spawnParticle(Particle.SLIME,
                                    particleLoc,
                                    1, 0.1, 0.1, 0.1, 0.05);
                        }

                        target.playSound(target.getLocation(), Sound.ENTITY_SLIME_SQUISH, 1.0f, 0.8f);

                        // Returning right after cancel skips the block and timeout check for this
                        // run. Without it, a hit next to a wall would also play the splash.
                        cancel();
                        return;
                    }
                }

                // Stop projectile after hitting blocks or after timeout
                if (currentLoc.getBlock().getType().isSolid() || ticks > 80) { // 4 second timeout
                    // Splash effect
                    for (int i = 0; i < 15; i++) {
                        // This is reached when the point lies inside a solid block, or on run 81
                        // at the latest. By then the point is about 97 blocks from the eye (81 ×
                        // 1.2). The entity check runs first, so a player standing at the wall is
                        // still hit.
                        Location particleLoc = currentLoc.clone().add(
                                (Math.random() - 0.5) * 1.5,
                                Math.random() * 1.5,
                                (Math.random() - 0.5) * 1.5);
                        currentLoc.getWorld().spawnParticle(Particle.SLIME,
                                particleLoc,
                                1, 0.1, 0.1, 0.1, 0.05);
                    }

                    // This sound is played through the world at the impact point, unlike the hit
                    // sound, which only the target hears.
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_SLIME_SQUISH, 0.8f, 1.0f);

                    // Ends the task after a splash, so a slimeball stops either here or at the
                    // player-hit cancel.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1); // Every tick for smooth movement
    }
}
