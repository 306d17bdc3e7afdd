/*
 * Runs the two abilities of a spider token, which share one set of players immune to fall damage.
 * Each cast adds the player to the set and registers its own FallDamageListener. That listener
 * cancels fall damage for this player while the UUID stays in the set. A 200-tick timer later
 * removes the UUID and unregisters that listener. The first ability also surrounds nearby living
 * entities with cobwebs that revert after 100 ticks. The second gives stronger movement effects
 * and cancels them when its timer fires.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class SpiderToken extends MobToken {
    /**
     * Read by every FallDamageListener; each cast adds its player here, and that cast's timer
     * removes it.
     */
    private final Set<UUID> fallDamageImmunePlayers = new HashSet<>();

    public SpiderToken(XTokenSMP plugin) {
        super(plugin, "spider", "Spider Token",
                "Web Trap", "Creates web trap around enemies", 15,
                "Wall Walking", "Allows walking on walls for 10 seconds", 20,
                1003, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_SPIDER_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.BLOCK_WEEPING_VINES_BREAK, 1.0f, 0.8f);

        // Jump boost, slow falling and fall damage immunity
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 200, 1));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 0));
        // Both effects last 200 ticks (10 s), the same delay as the timer below that ends the
        // immunity.
        fallDamageImmunePlayers.add(player.getUniqueId());

        // Create fall damage listener
        FallDamageListener listener = new FallDamageListener(player.getUniqueId());
        // A new listener is registered on each cast; the timer keeps the reference, so it
        // unregisters exactly this instance.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        createWebParticles(player);
        // The area around the caster is a box reaching 8 blocks each way; the caster is not
        // included.
        spawnCobwebsAroundEnemies(player);

        // Remove immunity after 10 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                // Removes the UUID from the set, so the listener would stop cancelling even if it
                // were still registered.
                fallDamageImmunePlayers.remove(player.getUniqueId());
                HandlerList.unregisterAll(listener);
            }
        }.runTaskLater(plugin, 200L);
    }

    private void createWebParticles(Player player) {
        new BukkitRunnable() {
            // Runs every tick for 200 runs (10 s); the player's location is read on each run, so
            // the particles follow them.
            int ticks = 0;
            @Override
            public void run() {
                ticks++;

                // Create web particles around player
                for (int i = 0; i < 5; i++) {
                    double radius = 1.5;
                    // Five particles per tick at random points on a circle of radius 1.5, from 0
                    // to 2 blocks above the feet.
                    double angle = Math.random() * 2 * Math.PI;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);
                    double y = Math.random() * 2;

                    Location loc = player.getLocation().add(x, y, z);
                    player.getWorld().spawnParticle(Particle.FALLING_DUST, loc, 1, 0, 0, 0, 0, Material.COBWEB.createBlockData());
                }

                if (ticks >= 200) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void spawnCobwebsAroundEnemies(Player player) {
        for (Entity entity : player.getNearbyEntities(8, 8, 8)) {
            // Any living entity counts, mobs included; only players for whom plugin.isTrusted
            // returns true are skipped.
            if (entity instanceof LivingEntity && !(entity instanceof Player && plugin.isTrusted(entity.getUniqueId()))) {
                Location loc = entity.getLocation();

                // Place temporary cobwebs around enemy
                placeTemporaryCobweb(loc.clone());
                // Covers the block at the entity's feet and its four side neighbours; the
                // diagonals are left alone.
                placeTemporaryCobweb(loc.clone().add(1, 0, 0));
                placeTemporaryCobweb(loc.clone().add(-1, 0, 0));
                placeTemporaryCobweb(loc.clone().add(0, 0, 1));
                placeTemporaryCobweb(loc.clone().add(0, 0, -1));

                // Add particle effect
                player.getWorld().spawnParticle(Particle.BLOCK_CRACK, loc, 20, 0.5, 0.5, 0.5, 0, Material.COBWEB.createBlockData());
            }
        }
    }

    private void placeTemporaryCobweb(Location location) {
        // getBlock floors the coordinates, so a point 0.9 into a block still selects that block.
        Block block = location.getBlock();
        // Only air or cave air is replaced, so existing blocks are never overwritten.
        if (block.getType() == Material.AIR || block.getType() == Material.CAVE_AIR) {
            Material originalType = block.getType();
            block.setType(Material.COBWEB);

            // Remove cobweb after 5 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Restores only if the block is still a cobweb; when two entities share a
                    // spot, the second placement sees the web and skips it, so the first timer
                    // restores it.
                    if (block.getType() == Material.COBWEB) {
                        block.setType(originalType);
                    }
                }
            }.runTaskLater(plugin, 100L);
        }
    }

    /**
     * Inner class, so it reads the outer set directly; each instance watches one player.
     */
    private class FallDamageListener implements Listener {
        private final UUID playerUUID;

        public FallDamageListener(UUID playerUUID) {
            this.playerUUID = playerUUID;
        }

        @EventHandler
        public void onEntityDamage(EntityDamageEvent event) {
            // This handler receives damage events for every entity, so non-players are dropped
            // first.
            if (!(event.getEntity() instanceof Player)) return;

            Player player = (Player) event.getEntity();
            // Cancels only fall damage, only for its own player, and only while that UUID is in
            // the set.
            if (player.getUniqueId().equals(playerUUID) &&
                    event.getCause() == EntityDamageEvent.DamageCause.FALL &&
                    fallDamageImmunePlayers.contains(playerUUID)) {
                event.setCancelled(true);
            }
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_SPIDER_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.BLOCK_WOOL_BREAK, 1.0f, 0.8f);

        // Add spider climbing effects
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 200, 4));
        // Amplifiers are zero-based: Jump Boost V, Slow Falling I, Speed III and Levitation I,
        // each lasting 200 ticks.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 0));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 2));
        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 200, 0));

        // Mark player as immune to fall damage
        fallDamageImmunePlayers.add(player.getUniqueId());

        // Create fall damage listener
        FallDamageListener listener = new FallDamageListener(player.getUniqueId());
        // Same immunity setup as activateAbility, with its own listener instance.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        // Particle effects for wall walking
        createWallWalkingParticles(player);

        // Remove effects after 10 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                fallDamageImmunePlayers.remove(player.getUniqueId());
                HandlerList.unregisterAll(listener);

                // Remove potion effects; slow falling stays a while to bring the player down
                player.removePotionEffect(PotionEffectType.JUMP);
                // The original slow falling runs out at about this moment, so a fresh 100-tick one
                // keeps the descent slow after levitation is removed.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0));
                player.removePotionEffect(PotionEffectType.SPEED);
                player.removePotionEffect(PotionEffectType.LEVITATION);
            }
        }.runTaskLater(plugin, 200L);
    }

    private void createWallWalkingParticles(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // ticks counts runs, not server ticks; with a 2-tick period it stops after run
                // 201, about 400 ticks, or earlier if the player logs off.
                if (ticks > 200 || !player.isOnline()) {
                    cancel();
                    return;
                }

                // Create spider legs particle effect around player
                Location loc = player.getLocation();

                // Five crit particles per run within 1 block sideways and 0 to 2 blocks up from
                // the player's feet.
                for (int i = 0; i < 5; i++) {
                    double offsetX = (Math.random() - 0.5) * 2;
                    double offsetY = Math.random() * 2;
                    double offsetZ = (Math.random() - 0.5) * 2;

                    Location particleLoc = loc.clone().add(offsetX, offsetY, offsetZ);
                    loc.getWorld().spawnParticle(Particle.CRIT, particleLoc, 1, 0.1, 0.1, 0.1, 0.1);
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

}
