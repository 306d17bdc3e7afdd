/*
 * Gives the squid token its two abilities. The primary plays sounds and gives the player 10
 * seconds of water breathing and invisibility. It also spawns a one-off smoke burst, starts a
 * per-tick bubble swirl that follows the player, and blinds nearby living entities, though trusted
 * players are spared. The secondary sprays ink particles and blinds and slows untrusted players
 * within 12 blocks. Half a second later it tries to move the player to a random open surface spot
 * 10–20 blocks away. Every scheduled task uses the plugin reference inherited from MobToken.
 */
package org.zennora.zennora.tokens.implementations;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class SquidToken extends MobToken {

    public SquidToken(XTokenSMP plugin) {
        super(plugin, "squid", "Squid Token",
                "Ink Cloud", "Creates blinding ink cloud", 15,
                "Ink Cloud & Teleport", "Releases ink cloud that blinds enemies, then teleports away", 20,
                1013, 15);
    }

    @Override
    public void activateAbility(Player player) {
        // Aquatic sounds
        player.playSound(player.getLocation(), Sound.ENTITY_SQUID_SQUIRT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.8f, 1.2f);

        // Apply water breathing and invisibility briefly
        player.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, 200, 0));
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 200, 0));

        // Create spectacular ink splash burst
        createInkSplashBurst(player.getLocation());

        // Create water bubble effects around player
        createWaterBubbleSwirl(player);

        // Blind nearby mobs
        blindNearbyMobs(player);
    }

    private void createInkSplashBurst(Location location) {
        // Create massive ink splash explosion
        for (int i = 0; i < 80; i++) {
            // The radius is drawn uniformly from 0 to 4 rather than by area, so the 80 puffs
            // cluster more densely near the player than at the rim.
            double radius = Math.random() * 4;
            double angle = Math.random() * 2 * Math.PI;
            double height = Math.random() * 2;

            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);

            // Cloning keeps the shared centre unchanged, so every puff is offset from the original
            // spot rather than from the previous puff.
            Location particleLoc = location.clone().add(x, height, z);
            location.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc, 1, 0.1, 0.1, 0.1, 0.0);
        }

        // Additional ink effects
        location.getWorld().playSound(location, Sound.ENTITY_SQUID_SQUIRT, 1.0f, 0.8f);
    }

    private void createWaterBubbleSwirl(Player player) {
        new BukkitRunnable() {
            // These fields live in the anonymous runnable, so the counter keeps its value between
            // scheduler calls.
            int ticks = 0;
            double radius = 1.5;

            @Override
            public void run() {
                ticks++;

                // Create spiraling water effects
                for (int i = 0; i < 8; i++) {
                    // Eight points sit 45 degrees apart, and the ring rotates 0.2 radians each
                    // tick; at tick 10 the first point sits at 2 radians.
                    double angle = (i / 8.0) * 2 * Math.PI + (ticks * 0.2);
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);
                    // The height is the same for all eight points in a tick and bobs between -0.1
                    // and 0.1.
                    double y = Math.sin(ticks * 0.2) * 0.1;

                    // getLocation returns a fresh copy each tick, so the swirl tracks the player
                    // as they move, and adding to it never moves the player.
                    Location particleLoc = player.getLocation().add(x, y, z);
                    player.getWorld().spawnParticle(Particle.WATER_BUBBLE, particleLoc, 2, 0.1, 0.1, 0.1, 0.02);

                    // Add some water splash effects
                    if (i % 4 == 0) {
                        player.getWorld().spawnParticle(Particle.WATER_SPLASH, particleLoc, 2, 0.1, 0.1, 0.1, 0.05);
                    }
                }

                // Gentle swimming sounds
                if (ticks % 10 == 0) {
                    player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_SWIM, 0.3f, 1.5f);
                }

                // The task runs every tick with no initial delay, so reaching 200 takes about 10
                // seconds.
                if (ticks >= 200) { // 10 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    private void blindNearbyMobs(Player player) {
        // Blindness effect with visual feedback
        for (Entity entity : player.getNearbyEntities(6, 6, 6)) {
            if (entity instanceof LivingEntity livingEntity) {
                // Non-player mobs are always blinded; players are blinded only when they are not
                // on the trusted list.
                if (!(entity instanceof Player) || !plugin.isTrusted(entity.getUniqueId())) {
                    // 140 ticks gives 7 seconds of blindness.
                    livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 140, 0));

                    // Visual indicator of blinding
                    Location entityLoc = entity.getLocation().add(0, 1, 0);
                    entity.getWorld().spawnParticle(Particle.SMOKE_LARGE, entityLoc, 20, 0.5, 0.5, 0.5, 0.05);
                    entity.getWorld().playSound(entityLoc, Sound.ENTITY_SQUID_SQUIRT, 0.5f, 1.2f);
                }
            }
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Secondary ability: spectacular ink cloud release and teleportation
        player.playSound(player.getLocation(), Sound.ENTITY_SQUID_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_SQUID_HURT, 0.8f, 1.2f);

        // Release ink cloud, then teleport away
        releaseInkCloud(player);
    }

    private void releaseInkCloud(Player player) {
        Location playerLoc = player.getLocation();

        // Create massive ink cloud explosion
        for (int i = 0; i < 100; i++) {
            // Offsets span -6 to 6 horizontally and 0 to 4 upward, so the ink fills a 12 by 12
            // area centred on the player.
            double offsetX = (Math.random() - 0.5) * 12;
            double offsetY = Math.random() * 4;
            double offsetZ = (Math.random() - 0.5) * 12;

            Location particleLoc = playerLoc.clone().add(offsetX, offsetY, offsetZ);
            playerLoc.getWorld().spawnParticle(Particle.SQUID_INK, particleLoc, 1, 0.1, 0.1, 0.1, 0.1);
        }

        // Blindness to nearby enemies
        for (Entity entity : player.getNearbyEntities(12, 12, 12)) {
            if (entity instanceof Player target && !plugin.isTrusted(target.getUniqueId())) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 0));
                // Amplifier 2 is Slowness III, lasting 6 seconds.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 120, 2));
            }
        }

        // Find a safe random location to teleport to
        new BukkitRunnable() {
            @Override
            public void run() {
                // The destination is chosen from where the player stands when the task runs, 10
                // ticks later, not from the location captured above.
                Location teleportLoc = findSafeTeleportLocation(player);
                // A null result means all ten attempts failed, so the player stays put and no
                // arrival effects play.
                if (teleportLoc != null) {
                    player.teleport(teleportLoc);
                    player.playSound(teleportLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);

                    // Create arrival effect
                    for (int i = 0; i < 20; i++) {
                        double offsetX = (Math.random() - 0.5) * 2;
                        double offsetY = Math.random() * 2;
                        double offsetZ = (Math.random() - 0.5) * 2;

                        Location particleLoc = teleportLoc.clone().add(offsetX, offsetY, offsetZ);
                        teleportLoc.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, 0.1, 0.1, 0.1, 0.1);
                    }
                }
            }
        }.runTaskLater(plugin, 10); // 0.5 second delay
    }

    private Location findSafeTeleportLocation(Player player) {
        Location playerLoc = player.getLocation();

        for (int attempts = 0; attempts < 10; attempts++) {
            double angle = Math.random() * 2 * Math.PI;
            // The distance falls in [10, 20), and the angle is random, so the spot lies in a ring
            // around the player.
            double distance = 10 + Math.random() * 10; // 10-20 blocks away

            double x = distance * Math.cos(angle);
            double z = distance * Math.sin(angle);

            Location testLoc = playerLoc.clone().add(x, 0, z);
            // The Y is replaced by the top block's height plus one; if the highest block is at 64,
            // the test spot is at 65, standing on that block.
            testLoc.setY(testLoc.getWorld().getHighestBlockYAt(testLoc) + 1);

            // Check if location is safe (air block, on solid ground that does not hurt)
            Material ground = testLoc.clone().subtract(0, 1, 0).getBlock().getType();
            // Feet and head blocks must both be exactly AIR, and the ground must be solid but not
            // magma or cactus.
            if (testLoc.getBlock().getType() == Material.AIR &&
                    testLoc.clone().add(0, 1, 0).getBlock().getType() == Material.AIR &&
                    ground.isSolid() && ground != Material.MAGMA_BLOCK && ground != Material.CACTUS) {
                return testLoc;
            }
        }

        return null; // No safe location found
    }
}
