/*
 * Defines the Ender Guardian token's two abilities. The primary ability gives Resistance II and
 * Absorption II and runs a rotating particle ring for the same 10 seconds. The secondary ability
 * draws expanding particle rings, then knocks back and damages each living, untrusted entity
 * within 8 blocks, harder the closer it stands. Ability names, descriptions and the cooldowns of
 * 15 and 20 go to the MobToken constructor.
 */
package org.zennora.zennora.tokens.implementations;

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

public class EnderGuardianToken extends MobToken {

    public EnderGuardianToken(XTokenSMP plugin) {
        super(plugin, "ender_guardian", "Ender Guardian Token",
              "Ender Shield", "Grants Resistance II and Absorption II for 10 seconds", 15,
              "Void Pulse", "Knocks away and damages enemies within 8 blocks", 20,
              1021, 18);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_GUARDIAN_AMBIENT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.8f, 1.5f);

        // Resistance II and Absorption II for 10 seconds
        player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 200, 1));
        // Both effects last 200 ticks, which is 10 seconds at 20 ticks per second. Amplifier 1
        // means level II.
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 200, 1));

        // Shield ring of ender particles while it lasts
        new BukkitRunnable() {
            // Counts elapsed ticks and is advanced by 5 on each run to match the 5-tick period.
            int ticks = 0;

            @Override
            public void run() {
                ticks += 5;
                // Stops once more than 200 ticks have passed, after 40 runs, matching the potion
                // length. It also stops at once if the player logs out.
                if (ticks > 200 || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location loc = player.getLocation();
                for (int i = 0; i < 12; i++) {
                    // Places 12 points 30 degrees apart on a circle of radius 1.2, one block up.
                    // The ticks*4 term turns the ring 20 degrees per run; at ticks 5, the first
                    // point sits at 20 degrees.
                    double angle = Math.toRadians(i * 30 + ticks * 4);
                    Location particleLoc = loc.clone().add(1.2 * Math.cos(angle), 1, 1.2 * Math.sin(angle));
                    player.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 2, 0, 0, 0, 0.05);
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYour &5Ender Shield &ais up!"));
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.6f);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, 1.5f);

        // The centre is captured once, so distances and knockback use where the player stood at
        // activation.
        Location center = player.getLocation();

        // Expanding void ring
        for (int ring = 1; ring <= 8; ring += 2) {
            // Rings sit at radii 1, 3, 5 and 7 with ring*8 points each, that is 8, 24, 40 and 56,
            // which keeps the spacing near 0.8 blocks on every ring.
            for (int i = 0; i < ring * 8; i++) {
                double angle = (2 * Math.PI * i) / (ring * 8);
                Location particleLoc = center.clone().add(ring * Math.cos(angle), 0.2, ring * Math.sin(angle));
                center.getWorld().spawnParticle(Particle.DRAGON_BREATH, particleLoc, 1, 0, 0, 0, 0.01);
            }
        }

        // Searches a box reaching 8 blocks each way; the distance check below trims it to a sphere
        // of radius 8.
        for (Entity entity : player.getNearbyEntities(8, 8, 8)) {
            if (!(entity instanceof LivingEntity target) || entity.equals(player)) continue;

            // Skip trusted players
            if (target instanceof Player && plugin.isTrusted(target.getUniqueId())) continue;

            double distance = target.getLocation().distance(center);
            if (distance > 8) continue;

            // Knock away from the user, stronger when closer
            Vector knockback = target.getLocation().toVector().subtract(center.toVector());
            // An entity at the exact centre gets a fixed direction, since normalizing a
            // zero-length vector would divide by zero.
            if (knockback.length() < 0.01) knockback = new Vector(0, 0, 1);
            // Strength is 1 + 2 * (1 - d/8): 3 at distance 0, 2 at distance 4 and 1 at distance 8.
            knockback.normalize().multiply(1.0 + 2.0 * (1.0 - distance / 8.0));
            // Y is set after scaling, so every target gets the same lift of 0.6 whatever its
            // distance.
            knockback.setY(0.6);
            target.setVelocity(knockback);

            // Passing the player as the source makes the 8 damage count as dealt by that player.
            target.damage(8.0, player);

            target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.5);
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYou released a &5Void Pulse&a!"));
    }
}
