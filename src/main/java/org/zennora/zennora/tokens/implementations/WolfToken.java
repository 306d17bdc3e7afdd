package org.zennora.zennora.tokens.implementations;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class WolfToken extends MobToken {

    public WolfToken(XTokenSMP plugin) {
        // The cooldowns are 15 seconds for the primary ability and 20 for the secondary.
        super(plugin, "wolf", "Wolf Token",
              "Pack Summon", "Summons 3 wolves that attack your enemies", 15,
              "Pack Howl", "Gives you and trusted players within 15 blocks Speed II and Strength I for 10 seconds", 20,
              1011, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_WOLF_HOWL, 1.0f, 1.0f);

        // The location is captured once, so all three wolves are placed around where the user
        // stood when the ability fired.
        Location center = player.getLocation();

        // Summon 3 wolves in a triangle around the player
        for (int i = 0; i < 3; i++) {
            // The angles are 0, 120 and 240 degrees at radius 2. This gives offsets of (2, 0),
            // (-1, 1.73) and (-1, -1.73) from the user.
            double angle = Math.toRadians(i * 120);
            double x = center.getX() + 2 * Math.cos(angle);
            double z = center.getZ() + 2 * Math.sin(angle);
            Location wolfLoc = new Location(center.getWorld(), x, center.getY(), z);

            // Find solid ground for spawning
            while (wolfLoc.getBlock().isEmpty() && wolfLoc.getY() > center.getY() - 5) {
                wolfLoc.subtract(0, 1, 0);
            }
            // The add also runs when the starting block was already solid, which places the wolf
            // one block above the user's feet.
            wolfLoc.add(0, 1, 0);

            Wolf wolf = (Wolf) center.getWorld().spawnEntity(wolfLoc, EntityType.WOLF);
            wolf.setCustomName("§f" + player.getName() + "'s Wolf");
            wolf.setCustomNameVisible(true);
            wolf.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer
            // This clears any target picked at spawn, so the first choice comes from
            // targetNearbyEnemies.
            wolf.setTarget(null);

            // Mark wolf as owned by player
            wolf.getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "owner"),
                    PersistentDataType.STRING,
                    player.getUniqueId().toString());

            wolf.getWorld().spawnParticle(Particle.CLOUD, wolfLoc, 15, 0.5, 0.5, 0.5, 0.05);

            // Each wolf gets its own timer, so three timers run per activation until the wolves
            // become invalid.
            targetNearbyEnemies(wolf, player);

            // Remove wolf after 30 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // A wolf killed before the 600 ticks (30 seconds) are up is no longer valid.
                    // In that case nothing is spawned or removed.
                    if (wolf.isValid()) {
                        wolf.getWorld().spawnParticle(Particle.SMOKE_NORMAL, wolf.getLocation(), 20, 0.5, 0.5, 0.5, 0.1);
                        wolf.remove();
                    }
                }
            }.runTaskLater(plugin, 600L);
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYour &fWolf Pack &ahas answered the call!"));
    }

    /**
     * The wolf and the owner are captured by the runnable; the owner reference is only compared
     * with equals, never asked whether it is still online.
     */
    private void targetNearbyEnemies(Wolf wolf, Player owner) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Cancelling here is the only way this timer stops, so it must stay the first step
                // of run.
                if (!wolf.isValid()) {
                    cancel();
                    return;
                }

                // Never keep the owner as target
                if (wolf.getTarget() != null && wolf.getTarget().equals(owner)) {
                    wolf.setTarget(null);
                }

                Player nearestEnemy = null;
                double nearestDistance = Double.MAX_VALUE;

                // Only players are candidates, and the nearest one by straight-line distance
                // within the 20-block box wins. If no untrusted player is in range, the wolf keeps
                // its current target rather than being cleared.
                for (Entity entity : wolf.getNearbyEntities(20, 20, 20)) {
                    if (entity instanceof Player target && !target.equals(owner)
                            && !plugin.isTrusted(target.getUniqueId())) {
                        double distance = wolf.getLocation().distance(target.getLocation());
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestEnemy = target;
                        }
                    }
                }

                if (nearestEnemy != null) {
                    wolf.setTarget(nearestEnemy);
                }
            }
        }.runTaskTimer(plugin, 20L, 40L); // Check targets every 2 seconds
    }

    /**
     * Unlike the primary ability, nothing is spawned, so no tasks are left running afterwards.
     */
    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_WOLF_HOWL, 1.0f, 0.8f);

        // Buff the user and trusted players within 15 blocks
        buffPackMember(player);
        // The box query plus the distance test make a 15-block sphere. Only trusted players get
        // the buff and the chat notice, and the user's own message is sent once after the loop.
        for (Entity entity : player.getNearbyEntities(15, 15, 15)) {
            if (entity instanceof Player ally && plugin.isTrusted(ally.getUniqueId())
                    && ally.getLocation().distance(player.getLocation()) <= 15) {
                buffPackMember(ally);
                ally.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&6" + player.getName() + "&a's &fPack Howl &aempowers you!"));
            }
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYour &fPack Howl &aempowers your pack!"));
    }

    /**
     * Amplifier 1 is level II and amplifier 0 is level I; 200 ticks is 10 seconds. addPotionEffect
     * is called for each buff with no check for an effect already present.
     */
    private void buffPackMember(Player member) {
        // Speed II and Strength I for 10 seconds
        member.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1));
        member.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 200, 0));

        member.getWorld().spawnParticle(Particle.CLOUD, member.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.05);
        member.getWorld().spawnParticle(Particle.CRIT, member.getLocation().add(0, 1, 0), 10, 0.5, 0.5, 0.5, 0.1);
    }
}
