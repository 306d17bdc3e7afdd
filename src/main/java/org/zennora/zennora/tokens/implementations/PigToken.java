/*
 * Defines the Pig token's two abilities. The primary ability refills food and saturation and gives
 * Regeneration II for 5 seconds. The secondary ability launches the user forward and, for the next
 * 10 ticks, damages and knocks back untrusted living entities that lie ahead of them. A set made
 * fresh for each dash keeps any entity from being hit twice in one dash.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class PigToken extends MobToken {

    public PigToken(XTokenSMP plugin) {
        super(plugin, "pig", "Pig Token",
              "Truffle Feast", "Fills your hunger and grants Regeneration II for 5 seconds", 15,
              "Hog Rush", "Dashes forward, knocking back and damaging enemies in front", 20,
              1014, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PIG_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_BURP, 1.0f, 1.0f);

        // Fill hunger and saturation
        player.setFoodLevel(20);
        player.setSaturation(20.0f);

        // Regeneration II for 5 seconds
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1));

        player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 2, 0), 5, 0.5, 0.3, 0.5, 0.1);
        // Regeneration lasts 100 ticks, which is 5 seconds; amplifier 1 means level II.
        player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0.1);

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYou enjoyed a &dTruffle Feast&a!"));
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PIG_AMBIENT, 1.0f, 0.6f);
        player.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_STEP, 0.8f, 1.2f);

        Vector dashDirection = player.getLocation().getDirection();
        // Only Y is replaced and the vector is not renormalized. Facing level along +z gives (0,
        // 0.2, 1), so the launch is (0, 0.4, 2); looking up or down shortens the horizontal part
        // and weakens the dash.
        dashDirection.setY(0.2); // Slight upward angle
        player.setVelocity(dashDirection.clone().multiply(2.0));

        // Created per activation, so a later dash can hit the same entities again.
        Set<UUID> hitEntities = new HashSet<>();

        new BukkitRunnable() {
            // Counts runs; with a 1-tick period, that is ticks since the dash began.
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                Location playerLoc = player.getLocation();
                // The point one direction-length ahead uses the direction fixed at activation, so
                // turning mid-dash does not change what counts as in front.
                Location ahead = playerLoc.clone().add(dashDirection);

                // Dust trail behind the player
                playerLoc.getWorld().spawnParticle(Particle.CLOUD, playerLoc, 3, 0.2, 0.2, 0.2, 0.01);

                // Checks a box reaching 3 blocks each way around the player's current position on
                // every tick.
                for (Entity entity : player.getNearbyEntities(3, 3, 3)) {
                    if (!(entity instanceof LivingEntity target) || hitEntities.contains(entity.getUniqueId())) {
                        continue;
                    }

                    // Skip trusted players
                    if (target instanceof Player && plugin.isTrusted(target.getUniqueId())) {
                        continue;
                    }

                    // Only hit enemies in front of the player
                    if (target.getLocation().distance(ahead) >= target.getLocation().distance(playerLoc)) {
                        continue;
                    }

                    // Recorded first, so every later tick of this dash skips this entity.
                    hitEntities.add(target.getUniqueId());
                    target.damage(6.0, player);

                    // The push follows the dash direction at 1.5 times its length, with Y forced
                    // to 0.5 for a fixed lift.
                    Vector knockback = dashDirection.clone().multiply(1.5);
                    knockback.setY(0.5);
                    target.setVelocity(knockback);

                    target.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, target.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0.1);
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.8f, 0.8f);
                }

                // The check comes after the scan, so the tenth run still hits; the first run
                // starts with no delay, giving 10 scans in all.
                if (ticks >= 10) cancel(); // 0.5 seconds
            }
        }.runTaskTimer(plugin, 0L, 1L);

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYou charge with &dHog Rush&a!"));
    }
}
