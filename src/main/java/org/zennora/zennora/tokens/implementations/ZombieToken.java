package org.zennora.zennora.tokens.implementations;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class ZombieToken extends MobToken {

    public ZombieToken(XTokenSMP plugin) {
        // The 15 and 20 are the primary and secondary cooldowns in seconds, which RulesTest reads
        // back through CooldownManager.
        super(plugin, "zombie", "Zombie Token",
              "Undead Horde", "Summons 3 zombies that attack your enemies", 15,
              "Undead Strength", "Grants Strength II and Resistance I for 10 seconds", 20,
              1001, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.6f, 0.8f);

        Location center = player.getLocation();

        // Summon 3 zombies in a triangle around the player
        for (int i = 0; i < 3; i++) {
            // The zombies sit at 0, 120 and 240 degrees on a circle of radius 3. Their offsets are
            // (3, 0), (-1.5, 2.6) and (-1.5, -2.6).
            double angle = Math.toRadians(i * 120);
            double x = center.getX() + 3 * Math.cos(angle);
            double z = center.getZ() + 3 * Math.sin(angle);
            Location zombieLoc = new Location(center.getWorld(), x, center.getY(), z);

            // Find solid ground for spawning
            while (zombieLoc.getBlock().isEmpty() && zombieLoc.getY() > center.getY() - 5) {
                zombieLoc.subtract(0, 1, 0);
            }
            zombieLoc.add(0, 1, 0);

            Zombie zombie = (Zombie) center.getWorld().spawnEntity(zombieLoc, EntityType.ZOMBIE);
            zombie.setCustomName("§2" + player.getName() + "'s Zombie");
            zombie.setCustomNameVisible(true);
            zombie.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer
            // Clearing here leaves target choice to targetNearbyEnemies, whose first run comes 20
            // ticks after spawn.
            zombie.setTarget(null);

            // Mark zombie as owned by player
            zombie.getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "owner"),
                    PersistentDataType.STRING,
                    player.getUniqueId().toString());

            zombie.getWorld().spawnParticle(Particle.SMOKE_LARGE, zombieLoc, 15, 0.5, 0.5, 0.5, 0.05);

            targetNearbyEnemies(zombie, player);

            // Remove zombie after 30 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // After 600 ticks (30 seconds) a still-valid zombie gets a smoke puff and is
                    // removed. A zombie that already died is left alone.
                    if (zombie.isValid()) {
                        zombie.getWorld().spawnParticle(Particle.SMOKE_NORMAL, zombie.getLocation(), 20, 0.5, 0.5, 0.5, 0.1);
                        zombie.remove();
                    }
                }
            }.runTaskLater(plugin, 600L);
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYour &2Undead Horde &ahas risen!"));
    }

    /**
     * Zombies and wolves share this logic, and the two copies must be changed together to keep
     * them behaving the same.
     */
    private void targetNearbyEnemies(Zombie zombie, Player owner) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Once the zombie is removed or dead, the timer cancels itself, so no task
                // outlives its summon.
                if (!zombie.isValid()) {
                    cancel();
                    return;
                }

                // Never keep the owner as target
                if (zombie.getTarget() != null && zombie.getTarget().equals(owner)) {
                    zombie.setTarget(null);
                }

                // The nearest player starts unset with distance MAX_VALUE, so the first qualifying
                // player always replaces it.
                Player nearestEnemy = null;
                double nearestDistance = Double.MAX_VALUE;

                // Trusted players and the owner are skipped. When no player qualifies, the
                // previous target stays in place, which may be a mob the zombie chose itself.
                for (Entity entity : zombie.getNearbyEntities(20, 20, 20)) {
                    if (entity instanceof Player target && !target.equals(owner)
                            && !plugin.isTrusted(target.getUniqueId())) {
                        double distance = zombie.getLocation().distance(target.getLocation());
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestEnemy = target;
                        }
                    }
                }

                if (nearestEnemy != null) {
                    zombie.setTarget(nearestEnemy);
                }
            }
        }.runTaskTimer(plugin, 20L, 40L); // Check targets every 2 seconds
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // The secondary ability affects only the user; no nearby players or mobs are looked up.
        player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.0f, 0.6f);
        player.playSound(player.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, 0.8f, 0.8f);

        // Strength II and Resistance I for 10 seconds
        player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 200, 1));
        player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 200, 0));

        player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 30, 0.5, 1, 0.5, 0.2);
        player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, player.getLocation(), 20, 0.5, 0.5, 0.5, 0.05);

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYou feel the &2Undead Strength&a!"));
    }
}
