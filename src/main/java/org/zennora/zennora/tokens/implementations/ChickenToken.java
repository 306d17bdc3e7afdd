/*
 * Gives a token a lightning-and-poison primary ability and a slowing secondary one. The primary
 * ray-traces up to 30 blocks along the player's view and strikes lightning at that point. It then
 * poisons living entities within 5 blocks of the point and plays an expanding green cloud and a
 * staggered set of thunder sounds there. The secondary draws a spiral of cloud particles and gives
 * every player within 30 blocks slowness and slow falling for eight seconds. Players the plugin
 * reports as trusted are skipped by the poison and the slowing, and the user is never poisoned.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class ChickenToken extends MobToken {

    public ChickenToken(XTokenSMP plugin) {
        super(
                plugin,
                "chicken",
                "Chicken Token",
                "Ancient Sense",
                "Reveals nearby enemies",
                15,
                "Slowness & Slow Falling",
                "Gives slowness and slow falling to all players in 30 blocks",
                20,
                1016,
                15
        );
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_CHICKEN_AMBIENT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.7f, 1.0f);
        Location targetLoc = getTargetLocation(player, 30);
        strikeLightning(targetLoc);
        poisonNearbyEnemies(player, targetLoc);
        createPoisonClouds(targetLoc);
        createShockingSoundEffect(targetLoc);
    }

    private Location getTargetLocation(Player player, int maxDistance) {
        // Fluids are ignored (FluidCollisionMode.NEVER), and the true flag skips passable blocks
        // such as grass. The result is null when nothing is hit within range.
        RayTraceResult rayTrace = player.getWorld().rayTraceBlocks(
                player.getEyeLocation(),
                player.getEyeLocation().getDirection(),
                maxDistance,
                FluidCollisionMode.NEVER,
                true
        );

        // On a hit the exact hit point is used. Otherwise the point is maxDistance blocks along
        // the unit look vector, for example 30 blocks ahead in open air.
        if (rayTrace != null && rayTrace.getHitBlock() != null) {
            return rayTrace.getHitPosition().toLocation(player.getWorld());
        }
        return player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(maxDistance));
    }

    private void strikeLightning(Location location) {
        // strikeLightning spawns a real strike, not the effect-only kind.
        LightningStrike lightning = location.getWorld().strikeLightning(location);
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<Entity> processed = new HashSet<>();
                for (Entity entity : lightning.getNearbyEntities(5, 5, 5)) {
                    if (entity instanceof Player targetPlayer) {
                        if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                            processed.add(targetPlayer);
                        }
                    }
                }
            }
        }.runTask(plugin);
    }

    private void poisonNearbyEnemies(Player player, Location location) {
        // The box extends 5 blocks each way from the target point, so it is 10 blocks across on
        // every axis.
        for (Entity entity : location.getWorld().getNearbyEntities(location, 5, 5, 5)) {
            // Excludes the user even when they stand inside the box.
            if (entity instanceof LivingEntity livingEntity && entity != player) {
                if (entity instanceof Player targetPlayer) {
                    if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                        continue;
                    }
                }
                // Lasts 20 * 10 = 200 ticks (10 seconds). Amplifier 1 means Poison II.
                livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 20 * 10, 1));

                // Draws 20 green dust particles around each poisoned entity, in a 1.5-block-wide,
                // 2-block-high area.
                for (int i = 0; i < 20; i++) {
                    Location particleLoc = livingEntity.getLocation().add(
                            (Math.random() - 0.5) * 1.5,
                            Math.random() * 2,
                            (Math.random() - 0.5) * 1.5
                    );
                    livingEntity.getWorld().spawnParticle(Particle.REDSTONE, particleLoc, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(0, 128, 0), 1));
                }
            }
        }
    }

    private void createPoisonClouds(Location location) {
        // Runs every tick for 40 ticks, spawning 10 particles per tick at random angles and
        // heights from 0 to 2. The ring radius 3 + ticks/10 grows from 3.1 at tick 1 to 7.0 at
        // tick 40.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                for (int i = 0; i < 10; i++) {
                    double radius = 3.0 + (ticks / 10.0);
                    double angle = Math.random() * 2 * Math.PI;
                    double height = Math.random() * 2;

                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);

                    Location cloudLoc = location.clone().add(x, height, z);

                    location.getWorld().spawnParticle(Particle.REDSTONE, cloudLoc, 1, 0.3, 0.3, 0.3, 0,
                            new Particle.DustOptions(Color.fromRGB(0, 128, 0), 1.5f));
                }

                if (ticks >= 40) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void createShockingSoundEffect(Location location) {
        // Thunder plays at once, the impact sound at 5 ticks, and a higher-pitched thunder at 10
        // ticks.
        location.getWorld().playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 0.8f);
        new BukkitRunnable() {
            @Override
            public void run() {
                location.getWorld().playSound(location, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 0.9f);
            }
        }.runTaskLater(plugin, 5L);
        new BukkitRunnable() {
            @Override
            public void run() {
                location.getWorld().playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 1.2f);
            }
        }.runTaskLater(plugin, 10L);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_CHICKEN_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_CHICKEN_HURT, 0.8f, 0.8f);

        applySlownessAndSlowFalling(player);
    }

    private void applySlownessAndSlowFalling(Player player) {
        // The same value sets both how far the spiral reaches and the half-size of the entity
        // search. The affected area is therefore a 60-block cube, not a sphere.
        int radius = 30;
        Location playerLoc = player.getLocation();

        // Outward spiral of cloud particles from 5 blocks up to the full radius
        for (int i = 0; i < 60; i++) {
            double angle = (i / 60.0) * 2 * Math.PI;
            // The radius runs from 5 at i = 0 to 5 + 59/60 * 25, about 29.6, at i = 59, over
            // exactly one full turn.
            double spiralRadius = 5 + (i / 60.0) * (radius - 5);
            double x = spiralRadius * Math.cos(angle);
            double z = spiralRadius * Math.sin(angle);
            double y = 0.5 + Math.random() * 2;

            Location particleLoc = playerLoc.clone().add(x, y, z);
            playerLoc.getWorld().spawnParticle(Particle.CLOUD, particleLoc, 1, 0.1, 0.1, 0.1, 0.05);
        }

        // Only Player entities are affected, so mobs in range are ignored.
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof Player target) {
                if (plugin.isTrusted(target.getUniqueId())) {
                    continue;
                }
                // Both effects last 160 ticks (8 seconds). Amplifier 2 means Slowness III, and
                // slow falling is level I.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 20 * 8, 2));

                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 20 * 8, 0));

                for (int i = 0; i < 15; i++) {
                    double offsetX = (Math.random() - 0.5) * 2;
                    double offsetY = Math.random() * 2;
                    double offsetZ = (Math.random() - 0.5) * 2;

                    Location particleLoc = target.getLocation().clone().add(offsetX, offsetY, offsetZ);
                    target.getWorld().spawnParticle(Particle.CLOUD, particleLoc, 1, 0.1, 0.1, 0.1, 0.05);
                }

                // This sound is sent only to the target, not to the whole world.
                target.playSound(target.getLocation(), Sound.ENTITY_CHICKEN_HURT, 0.6f, 0.6f);
            }
        }

    }
}
