/*
 * Gives a fire-themed token two abilities. The primary ability plays sounds and runs a two-second
 * flame spiral around the player. It also fires a ring of eight fireballs, then five randomly
 * aimed ones, and each fireball is watched every tick so it can blind, ignite and damage the first
 * other living entity it passes near. Fireballs are launched only when the player has a
 * world-specific bypass permission or stands at least 100 blocks from world spawn. The secondary
 * ability draws a flame ring and registers a listener for twenty seconds that burns any player who
 * hits the user, and a delayed task removes it. Both abilities skip players for whom the plugin's
 * isTrusted returns true.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class BlazeToken extends MobToken {
    /**
     * Shared by every delayed volley of this token to pick random fireball directions.
     */
    private final Random random = new Random();

    public BlazeToken(XTokenSMP plugin) {
        super(
                plugin,
                "blaze",
                "Blaze Token",
                "Flame Burst",
                "Creates fire explosion around player",
                15,
                "Burning Touch",
                "If any player hits you, they start burning",
                20,
                1006,
                15
        );
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 1.0f, 1.0f);
        createFlameSpiralParticles(player);
        shootFireCharges(player);
    }

    private void createFlameSpiralParticles(Player player) {
        // Runs every tick from now and stops after 40 runs (two seconds at 20 ticks per second).
        // The player's location is read again on each run, so the spiral follows a moving player.
        new BukkitRunnable() {
            double angle = 0;
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                for (int i = 0; i < 2; i++) {
                    // Adding i times PI puts the second arm directly opposite the first.
                    double spiralAngle = angle + (i * Math.PI);
                    double radius = 1.5;
                    double x = radius * Math.cos(spiralAngle);
                    double z = radius * Math.sin(spiralAngle);
                    // Rises 0.1 per tick, so it is 1.5 at tick 15 and stays at the cap of 2 from
                    // tick 20 on.
                    double y = 0.1 * ticks;
                    if (y > 2) y = 2;
                    Location particleLoc = player.getLocation().add(x, y, z);
                    player.getWorld().spawnParticle(Particle.FLAME, particleLoc, 2, 0, 0, 0, 0);
                    if (ticks % 3 == 0) {
                        player.getWorld().spawnParticle(Particle.LAVA, particleLoc, 1, 0, 0, 0, 0);
                    }
                }
                if (ticks % 5 == 0) {
                    player.playSound(player.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.2f, 1.5f);
                }

                // A step of PI/8 gives one full turn every 16 ticks.
                angle += Math.PI / 8;

                if (ticks >= 40) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    private void shootFireCharges(Player player) {
        // The eight angles are 45 degrees apart. The y of 0.1 tilts each shot slightly upward
        // before normalizing.
        for (int i = 0; i < 8; i++) {
            double angle = (i / 8.0) * 2 * Math.PI;
            double x = Math.cos(angle);
            double z = Math.sin(angle);
            Vector direction = new Vector(x, 0.1, z).normalize();

            // The location is the same for every pass of the loop, so in practice all eight shots
            // are fired or none are.
            if (canUseProjectiles(player, player.getLocation())) {
                Fireball fireball = player.launchProjectile(Fireball.class, direction);
                // Zero yield and no incendiary flag mean the fireball's own explosion has no power
                // and starts no fire. The effects come from the hit detection set up below.
                fireball.setYield(0);
                fireball.setIsIncendiary(false);
                // The direction is a unit vector, so the speed is 1.5 blocks per tick. multiply
                // changes the vector in place, after it was already passed to launchProjectile.
                fireball.setVelocity(direction.multiply(1.5));
                // Tags the fireball with the shooter's UUID string under this key, with the plugin
                // as owner.
                fireball.setMetadata("blaze_token_fireball", new FixedMetadataValue(plugin, player.getUniqueId().toString()));
                setupFireballHitDetection(fireball, player);
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.8f, 1.0f);
            }
        }

        // The first run is 10 ticks later and then every 5 ticks. Runs 1 to 5 each try to fire, at
        // ticks 10, 15, 20, 25 and 30, and the fifth run cancels.
        new BukkitRunnable() {
            int count = 0;

            @Override
            public void run() {
                count++;
                // x and z fall in [-1, 1) and y in [0, 0.5), so no random shot points downward.
                double x = (random.nextDouble() - 0.5) * 2;
                double y = random.nextDouble() * 0.5;
                double z = (random.nextDouble() - 0.5) * 2;
                Vector direction = new Vector(x, y, z).normalize();
                if (canUseProjectiles(player, player.getLocation())) {
                    Fireball fireball = player.launchProjectile(Fireball.class, direction);
                    fireball.setYield(0);
                    fireball.setIsIncendiary(false);
                    fireball.setVelocity(direction.multiply(1.2));
                    fireball.setMetadata("blaze_token_fireball", new FixedMetadataValue(plugin, player.getUniqueId().toString()));
                    setupFireballHitDetection(fireball, player);
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.6f, 1.2f);
                }

                if (count >= 5) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 10, 5);
    }

    /**
     * Because of the OR, the distance to spawn is computed only when the player lacks the
     * permission. The permission name is built from the world's name.
     */
    private boolean canUseProjectiles(Player player, Location location) {
        return player.hasPermission("worldguard.region.bypass." + location.getWorld().getName()) ||
                !isInProtectedArea(location);
    }

    // Anything within 100 blocks of the world spawn counts as protected
    private boolean isInProtectedArea(Location location) {
        Location spawn = location.getWorld().getSpawnLocation();
        double distance = location.distance(spawn);
        // A distance of 99.9 counts as protected, while exactly 100 does not.
        return distance < 100;
    }

    /**
     * Each fireball gets its own watcher that scans a 1.5-block box around it every tick. The
     * watcher ends when the fireball dies, after 100 ticks, or after its first hit, so a fireball
     * affects at most one entity.
     */
    private void setupFireballHitDetection(Fireball fireball, Player shooter) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                if (fireball.isDead() || ticks > 100) {
                    cancel();
                    return;
                }
                for (Entity entity : fireball.getNearbyEntities(1.5, 1.5, 1.5)) {
                    if (entity instanceof LivingEntity && entity != shooter) {
                        // continue skips only this trusted player, so other entities in the same
                        // box are still checked.
                        if (entity instanceof Player targetPlayer) {
                            if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                                continue;
                            }
                        }

                        LivingEntity target = (LivingEntity) entity;
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 0));
                        target.setFireTicks(80);
                        target.damage(4.0, shooter);
                        target.getWorld().spawnParticle(Particle.SMOKE_LARGE, target.getEyeLocation(), 15, 0.2, 0.2, 0.2, 0.05);
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PHANTOM_HURT, 0.6f, 0.5f);

                        // Removing the fireball and cancelling stops a second target from being
                        // hit on later ticks.
                        fireball.remove();
                        cancel();
                        return;
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_HURT, 0.8f, 1.2f);

        applyBurningTouch(player);
    }

    private void applyBurningTouch(Player player) {
        // Places 30 flames evenly on a 1.5-block circle at random heights from 0 to 2.5. They are
        // drawn once, not animated.
        for (int i = 0; i < 30; i++) {
            double angle = (i / 30.0) * 2 * Math.PI;
            double radius = 1.5;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = Math.random() * 2.5;

            Location particleLoc = player.getLocation().clone().add(x, y, z);
            player.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0.1, 0.1, 0.1, 0.05);
        }

        // Each activation registers its own listener instance. Two activations within 20 seconds
        // leave two listeners active at once.
        BurningTouchListener listener = new BurningTouchListener(player);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        // 20 * 20 ticks is 400, so the listener is removed and the message is sent 20 seconds
        // later.
        new BukkitRunnable() {
            @Override
            public void run() {
                HandlerList.unregisterAll(listener);
                player.sendMessage("§8Burning touch effect ended.");
            }
        }.runTaskLater(plugin, 20 * 20L);
    }

    private class BurningTouchListener implements Listener {
        private final Player blazePlayer;

        public BurningTouchListener(Player blazePlayer) {
            this.blazePlayer = blazePlayer;
        }

        @EventHandler
        public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
            // The damager must itself be a Player. A hit by an arrow reports the projectile as the
            // damager, so it does not trigger this.
            if (event.getEntity().equals(blazePlayer) && event.getDamager() instanceof Player) {
                Player attacker = (Player) event.getDamager();

                if (plugin.isTrusted(attacker.getUniqueId())) {
                    return;
                }

                // The event is not cancelled, so the original hit still lands. The attacker also
                // burns for 100 ticks (5 seconds) and takes 2 damage with no source set.
                attacker.setFireTicks(100);
                attacker.damage(2.0);

                Location attackerLoc = attacker.getLocation();
                for (int i = 0; i < 10; i++) {
                    double offsetX = (Math.random() - 0.5) * 2;
                    double offsetY = Math.random() * 2;
                    double offsetZ = (Math.random() - 0.5) * 2;

                    Location particleLoc = attackerLoc.clone().add(offsetX, offsetY, offsetZ);
                    attackerLoc.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0.1, 0.1, 0.1, 0.05);
                }

                attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_HURT_ON_FIRE, 0.8f, 1.0f);
            }

        }
    }
}
