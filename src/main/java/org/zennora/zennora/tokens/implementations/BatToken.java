/*
 * Gives the Bat token its two abilities. The primary launches the player upward into a glide with
 * slow falling, purple rings and a landing blast. The secondary is a sonic pulse that blinds and
 * throws back nearby untrusted players. Three routines can set off the landing blast: the ring
 * timer, the per-activation fall-damage listener and the delayed cleanup task. They share the
 * glidingPlayers set, and whichever removes the player's UUID first fires the blast. All of them
 * run on the main server thread, so the others then see the UUID gone and do nothing.
 */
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class BatToken extends MobToken {
    /**
     * Holds the UUIDs of players whose glide has not yet ended in a landing blast. An entry is
     * added on activation and removed by whichever landing check fires first.
     */
    private final Set<UUID> glidingPlayers = new HashSet<>();

    public BatToken(XTokenSMP plugin) {
        super(plugin, "bat", "Bat Token", "Night Vision", "Grants night vision and speed",
                15, "Blind & Knockback", "Emits sound that blinds and knocks back nearby enemies",
                20, 1010, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.0f, 0.8f);

        // Launch upward
        Vector launchVector = new Vector(0, 1.5, 0);
        // setVelocity replaces the current motion rather than adding to it, so the launch is the
        // same straight-up 1.5 whatever the player was doing.
        player.setVelocity(launchVector);

        // Create custom gliding listener
        GlidingListener listener = new GlidingListener(plugin, player);
        // Each activation registers its own listener bound to this player. The task scheduled
        // below unregisters it after 500 ticks.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        glidingPlayers.add(player.getUniqueId());

        // Apply slow falling effect (25 seconds)
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 500, 0));

        // Create soundwave effect
        createSoundwaveRings(player);

        // Landing detection
        new BukkitRunnable() {
            @Override
            public void run() {
                // remove returns true only if no other path has already consumed the UUID, so the
                // blast below can fire at most once per glide.
                boolean stillGliding = glidingPlayers.remove(player.getUniqueId());
                HandlerList.unregisterAll(listener);
                // The fallback blast needs the player to be standing at the 500-tick mark. A
                // player still airborne then gets no blast.
                if (stillGliding && player.isOnGround()) {
                    triggerLandingExplosion(player);
                }
            }
        }.runTaskLater(plugin, 500L);
    }

    /**
     * Runs every tick from now, drawing a ring under the player while they glide and watching for
     * the first touchdown after lift-off. It stops after 500 runs.
     */
    private void createSoundwaveRings(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            boolean airborne = false;

            @Override
            public void run() {
                ticks++;
                if (!player.isOnGround()) airborne = true; // Landing counts only after the launch has lifted off
                // Once the UUID has left the set, this branch returns on every run until tick 500
                // without drawing anything.
                if (player.isOnGround() || !glidingPlayers.contains(player.getUniqueId())) {
                    // This only fires if the set still holds the UUID, which leaves the blast to
                    // this timer only when the listener and cleanup task have not handled it.
                    if (airborne && player.isOnGround() && glidingPlayers.contains(player.getUniqueId())) {
                        triggerLandingExplosion(player);
                        glidingPlayers.remove(player.getUniqueId());
                        cancel();
                    }
                    if (ticks >= 500) cancel();
                    return;
                }

                // Ring radius expands over each 20-tick cycle
                double radius = 0.5 + (ticks % 20) * 0.1;
                int particleCount = 12;

                // The 12 points sit 30 degrees apart. At tick 25, for example, the radius is 0.5 +
                // (25 % 20) * 0.1 = 1.0, so each cycle grows from 0.5 to 2.4 blocks and then snaps
                // back.
                for (int i = 0; i < particleCount; i++) {
                    double angle = 2 * Math.PI * i / particleCount;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);
                    Location particleLoc = player.getLocation().add(x, -0.2, z);
                    player.getWorld().spawnParticle(
                            Particle.REDSTONE,
                            particleLoc, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(128, 0, 128), 0.7f)
                    );
                }

                // Play sound pulse
                if (ticks % 20 == 0) {
                    // A quiet pulse plays once per 20-tick ring cycle and only for the gliding
                    // player.
                    player.playSound(player.getLocation(), Sound.ENTITY_BAT_AMBIENT, 0.3f, 1.2f);
                }
                if (ticks >= 500) cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Shared by all three landing paths. It draws the burst and then damages, knocks back and
     * blinds entities close to the landing spot.
     */
    private void triggerLandingExplosion(Player player) {
        // Play explosion sound
        player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.2f);

        // Create explosion effect
        Location loc = player.getLocation();
        // The 50 dust particles are scattered randomly inside a cylinder of radius 3 and height 2
        // above the player's feet.
        for (int i = 0; i < 50; i++) {
            double radius = 3 * Math.random();
            double angle = 2 * Math.PI * Math.random();
            double height = 2 * Math.random();
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);

            Location particleLoc = loc.clone().add(x, height, z);
            player.getWorld().spawnParticle(
                    Particle.REDSTONE,
                    particleLoc, 1, 0, 0, 0, 0,
                    new Particle.DustOptions(Color.fromRGB(128, 0, 128), 1.0f)
            );

            // Particle trail
            if (i % 5 == 0) {
                // Runs when i is 0, 5, … 45, so 10 portal puffs accompany the 50 dust particles.
                player.getWorld().spawnParticle(
                        Particle.PORTAL,
                        particleLoc, 5, 0.2, 0.2, 0.2, 0.1
                );
            }
        }

        // Apply knockback to nearby entities
        for (Entity entity : player.getNearbyEntities(3, 3, 3)) {
            if (entity instanceof LivingEntity) {
                if (entity instanceof Player targetPlayer && plugin.isTrusted(targetPlayer.getUniqueId())) {
                    continue; // Skip trusted players
                }

                // Apply knockback
                Vector knockbackVector = entity.getLocation().toVector()
                        .subtract(player.getLocation().toVector())
                        .normalize()
                        .multiply(1.2)
                        .setY(0.4);
                // The direction is normalized and scaled to 1.2, and then its Y is replaced with
                // 0.4, so the push is 1.2 horizontally plus a fixed small hop regardless of height
                // difference.
                entity.setVelocity(knockbackVector);

                // Apply damage
                ((LivingEntity) entity).damage(6.0, player);

                // Apply blindness
                if (entity instanceof Player) {
                    ((Player) entity).addPotionEffect(
                            new PotionEffect(PotionEffectType.BLINDNESS, 80, 0)
                    );
                }
            }
        }
    }

    /**
     * A non-static inner class, so it can read glidingPlayers and call triggerLandingExplosion on
     * the owning token.
     */
    private class GlidingListener implements Listener {
        private final XTokenSMP plugin;
        private final UUID playerUUID;

        public GlidingListener(XTokenSMP plugin, Player player) {
            this.plugin = plugin;
            this.playerUUID = player.getUniqueId();
        }

        @EventHandler
        public void onEntityDamage(EntityDamageEvent event) {
            if (!(event.getEntity() instanceof Player)) return;

            Player player = (Player) event.getEntity();
            if (!player.getUniqueId().equals(playerUUID)) return;

            // Fall damage is cancelled only while the glide is active. After a landing path
            // removes the UUID, later falls hurt normally until the listener is unregistered.
            if (event.getCause() == EntityDamageEvent.DamageCause.FALL && glidingPlayers.contains(playerUUID)) {
                event.setCancelled(true);
                if (player.isOnGround()) {
                    // The blast is deferred one tick with runTask instead of running inside the
                    // damage event.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // Checked again because the ring timer may have fired the blast during
                            // the tick's delay.
                            if (glidingPlayers.contains(playerUUID)) {
                                triggerLandingExplosion(player);
                                glidingPlayers.remove(playerUUID);
                            }
                        }
                    }.runTask(plugin);
                }
            }
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_HURT, 1.0f, 0.5f);

        // Create sonic blast effect
        sonicBlast(player);
    }

    /**
     * Draws a spiral of note particles and then hits every untrusted player within an 8-block box
     * around the caster.
     */
    private void sonicBlast(Player player) {
        Location playerLoc = player.getLocation();

        // Create expanding soundwave effect
        for (int i = 0; i < 50; i++) {
            // One full turn over 50 steps, with the radius growing with i. At i = 0 the radius is
            // 1, at i = 25 it is 5 and at i = 49 it is about 8.84, so the spiral widens outward.
            double angle = 2 * Math.PI * i / 50;
            double radius = 1 + (i / 50.0) * 8; // Range of 8 blocks
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = 0.5;

            Location particleLoc = playerLoc.clone().add(x, y, z);
            playerLoc.getWorld().spawnParticle(
                    Particle.NOTE,
                    particleLoc, 1, 0, 0, 0, 0
            );
        }

        // Apply effects to nearby players (8 block radius)
        for (Entity entity : player.getNearbyEntities(8, 8, 8)) {
            if (entity instanceof Player target) {
                if (plugin.isTrusted(target.getUniqueId())) {
                    continue; // Skip trusted players
                }

                // Apply blindness
                target.addPotionEffect(
                        new PotionEffect(PotionEffectType.BLINDNESS, 100, 0)
                );

                // Apply knockback
                Vector direction = target.getLocation().subtract(playerLoc).toVector().normalize();
                // Y is set before the multiply, so the final velocity is the horizontal unit
                // direction times 2 with a vertical component of 1.0.
                direction.setY(0.5);
                target.setVelocity(direction.multiply(2));

                // Play sound effect near target
                target.playSound(target.getLocation(), Sound.ENTITY_BAT_HURT, 1.0f, 0.3f);
            }
        }
    }
}
