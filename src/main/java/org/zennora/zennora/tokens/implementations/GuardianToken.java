package org.zennora.zennora.tokens.implementations;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

/**
 * Guardian token: the primary turns water under the player to ice for 20 seconds and adds swim
 * buffs. The secondary clears a fixed list of effects and fire.
 */
public class GuardianToken extends MobToken {

    public GuardianToken(XTokenSMP plugin) {
        super(plugin, "guardian", "Guardian Token", "Tidal Wave", "Creates water wave attack", 15,
                "Negative Effects Removal", "Removes all negative effects from player", 20,
                1007, 15);
    }

    @Override
    public void activateAbility(Player player) {
        // Play guardian sound effects
        player.playSound(player.getLocation(), Sound.ENTITY_GUARDIAN_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.7f, 0.5f); // Ice breaking sound

        // Enable water walking and freeze water effect
        WaterFreezeListener listener = new WaterFreezeListener(plugin, player);
        // A new listener is registered per activation. Activating again within 400 ticks leaves
        // two listeners acting on the same player until each one's own removal runs.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        // Apply water breathing and speed as a Guardian
        player.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, 400, 0)); // Water Breathing for 20
                                                                                            // seconds
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 400, 1)); // Speed II for 20 seconds
        player.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, 400, 0)); // Dolphins Grace for swimming

        // Create water bubble trail effect
        createBubbleTrail(player);

        // Remove the listener after the duration
        new BukkitRunnable() {
            @Override
            public void run() {
                // This only stops new freezing. Melt-back tasks already scheduled still run and
                // restore the water.
                HandlerList.unregisterAll(listener);
            }
        }.runTaskLater(plugin, 400L); // 20 seconds
    }

    /**
     * Runs every tick for 400 runs, matching the listener's 400-tick lifetime. Ice particles show
     * when the block below the feet is water.
     */
    private void createBubbleTrail(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Create water bubble particles under the player
                Location feetLoc = player.getLocation().clone().subtract(0, 0.1, 0);
                player.getWorld().spawnParticle(Particle.BUBBLE_POP,
                        feetLoc,
                        5, 0.2, 0, 0.2, 0.1);

                // Add water splash effect occasionally
                if (ticks % 5 == 0) {
                    player.getWorld().spawnParticle(Particle.WATER_SPLASH,
                            feetLoc,
                            10, 0.3, 0, 0.3, 0.1);
                }

                // Add ice particles when walking on water
                Block block = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
                if (block.getType() == Material.WATER) {
                    player.getWorld().spawnParticle(Particle.END_ROD,
                            feetLoc.clone().add(0, 0.1, 0),
                            2, 0.2, 0, 0.2, 0);
                }

                if (ticks >= 400) { // 20 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Inner class to handle water freezing around the player
     */
    private static class WaterFreezeListener implements Listener {
        private final XTokenSMP plugin;
        /**
         * Holds the UUID rather than the Player and compares it on every move event.
         */
        private final UUID playerUUID;

        public WaterFreezeListener(XTokenSMP plugin, Player player) {
            this.plugin = plugin;
            this.playerUUID = player.getUniqueId();
        }

        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            Player player = event.getPlayer();

            // The listener hears every player's move events, and all but the caster's are ignored.
            if (!player.getUniqueId().equals(playerUUID)) {
                return;
            }

            // Block the player is standing in
            Block block = player.getLocation().getBlock();

            // Freeze water around player's feet
            freezeNearbyWater(player);

            // If player is in water, let them walk on it
            if (block.getType() == Material.WATER) {
                // Keep the player near the water surface
                Location newLoc = player.getLocation();
                // Example: at Y 62.4 the target is 62.9, and the 0.5 gap exceeds 0.1, so the
                // player is lifted there. At Y 62.95 the gap is 0.05 and nothing moves.
                double targetY = Math.floor(newLoc.getY()) + 0.9;

                if (Math.abs(newLoc.getY() - targetY) > 0.1) {
                    player.setVelocity(player.getVelocity().setY(0.1));
                    newLoc.setY(targetY);
                    player.teleport(newLoc);
                }

                // Apply a boost in the direction of movement
                if (player.getVelocity().length() > 0.01) {
                    // Runs after the surface correction and sets vertical velocity to zero.
                    // Horizontal speed is multiplied on each move event in water, so 0.2 becomes
                    // 0.24 and then 0.288 if nothing else changes it.
                    player.setVelocity(player.getVelocity().multiply(1.2).setY(0));
                }

                // Short speed boost while walking on water
                if (!player.hasPotionEffect(PotionEffectType.SPEED)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20, 2, false, false));
                }
            }
        }

        /**
         * Freezes water blocks in a 5x5 area around the player
         */
        private void freezeNearbyWater(Player player) {
            Location playerLoc = player.getLocation();
            int radius = 2; // 2 block radius (5x5 area)

            // Get all water blocks in radius
            for (int x = -radius; x <= radius; x++) {
                // The range -1 to 0 exclusive covers exactly one layer.
                for (int y = -1; y < 0; y++) { // Only the layer under the feet, never around the body
                    for (int z = -radius; z <= radius; z++) {
                        Block block = playerLoc.getBlock().getRelative(x, y, z);

                        // Check if it's water
                        if (block.getType() == Material.WATER) {
                            // Calculate distance from center (for a more circular effect)
                            double distance = Math.sqrt(x * x + z * z);
                            // Cuts the 4 corners of the 5x5 square: (2, 2) is 2.83 away and
                            // skipped, (2, 1) is 2.24 away and kept, leaving 21 blocks.
                            if (distance <= 2.5) { // Slightly larger than radius for rounder corners

                                // Temporarily change to blue ice, keeping the water as it was (source or flowing)
                                BlockData water = block.getBlockData();
                                block.setType(Material.BLUE_ICE);

                                // Play ice breaking sound when freezing (only occasionally to prevent sound spam)
                                if (Math.random() < 0.2) {
                                    player.getWorld().playSound(block.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.2f,
                                            1.5f);
                                }

                                // Add ice particles
                                player.getWorld().spawnParticle(Particle.SNOWFLAKE,
                                        block.getLocation().add(0.5, 0.5, 0.5),
                                        5, 0.2, 0.2, 0.2, 0);

                                // Schedule block to return to water
                                scheduleMeltBack(block, water);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Schedule a block to melt back to water after a delay
         */
        private void scheduleMeltBack(Block block, BlockData water) {
            // The block stays blue ice for 200 ticks, then becomes ice, then 100 ticks later turns
            // back into the saved water, 15 seconds in all. Each stage checks the type first, so a
            // block broken or replaced in between is left as it is.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (block.getType() == Material.BLUE_ICE) {
                        // First turn to regular ice
                        block.setType(Material.ICE);

                        // Then melt to water after a bit more time
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (block.getType() == Material.ICE) {
                                    block.setBlockData(water);

                                    // Add melting effect
                                    block.getWorld().spawnParticle(Particle.WATER_DROP,
                                            block.getLocation().add(0.5, 1, 0.5),
                                            5, 0.2, 0, 0.2, 0);
                                }
                            }
                        }.runTaskLater(plugin, 100); // 5 seconds later
                    }
                }
            }.runTaskLater(plugin, 200); // 10 seconds later
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Play guardian sound
        player.playSound(player.getLocation(), Sound.ENTITY_GUARDIAN_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);

        // Remove all negative potion effects from the player
        removeNegativeEffects(player);

        // Create a pure water effect around the player
        createCleansingParticles(player);
    }

    /**
     * Removes all negative potion effects from the player
     */
    private void removeNegativeEffects(Player player) {
        // List of potion effects considered negative
        player.removePotionEffect(PotionEffectType.POISON);
        // Effects not in this list stay on the player. Removing one the player lacks does nothing.
        player.removePotionEffect(PotionEffectType.WITHER);
        player.removePotionEffect(PotionEffectType.HUNGER);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.CONFUSION);
        player.removePotionEffect(PotionEffectType.LEVITATION);
        player.removePotionEffect(PotionEffectType.UNLUCK);
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);

        // Extinguish the player
        player.setFireTicks(0);
    }

    /**
     * Creates cleansing water particles around the player
     */
    private void createCleansingParticles(Player player) {
        // Create a circular cleansing effect around the player
        Location loc = player.getLocation();

        // Create particle effect
        for (int i = 0; i < 25; i++) {
            // The double cast keeps i / 25 from rounding to 0. For example, i = 5 gives 0.2 of a
            // turn, 72 degrees, and the 25 points sit 14.4 degrees apart on a 1.5-block circle.
            double angle = (double) i / 25 * 2 * Math.PI;
            double radius = 1.5;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = Math.random() * 2.5;

            // clone() keeps loc fixed as the centre for every point, since add() changes a
            // location in place.
            Location particleLoc = loc.clone().add(x, y, z);
            loc.getWorld().spawnParticle(Particle.WATER_BUBBLE,
                    particleLoc,
                    1, 0.1, 0.1, 0.1, 0.1);
        }

        // Add some totem particles for a more potent cleansing effect
        for (int i = 0; i < 15; i++) {
            double offsetX = (Math.random() - 0.5) * 3;
            double offsetY = Math.random() * 2.5;
            double offsetZ = (Math.random() - 0.5) * 3;
            Location particleLoc = loc.clone().add(offsetX, offsetY, offsetZ);
            loc.getWorld().spawnParticle(Particle.TOTEM,
                    particleLoc,
                    1, 0.1, 0.1, 0.1, 0.1);
        }
    }
}
