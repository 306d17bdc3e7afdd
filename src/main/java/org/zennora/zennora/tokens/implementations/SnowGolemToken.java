/*
 * Runs the two abilities of a snow golem token. The first plays sounds and draws an expanding ring
 * of frost particles. It records nearby players in frozenPlayers, tagged with a new prison number,
 * and gives them 20-second slowing effects. It registers this object as a listener that blocks
 * their movement, and starts a per-tick timer for that prison. When the timer ends it releases
 * only players still tagged with its own number, and it unregisters the listener once the map is
 * empty. The second ability finds the closest living entity, not exempted by plugin.isTrusted, and
 * fires 5 to 7 staggered ice projectiles at it; each projectile advances one block per tick and
 * hits the first matching entity it touches.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

/**
 * Serves as its own movement listener, so onPlayerMove runs only while this instance is registered
 * with the plugin manager.
 */
public class SnowGolemToken extends MobToken implements Listener {
    /**
     * Shared by every timer and the move handler for particle offsets, spike spread and the random
     * move sound.
     */
    private final Random random = new Random();
    // Frozen players, each with the number of the last prison that froze them
    private final Map<UUID, Integer> frozenPlayers = new HashMap<>();
    /**
     * Grows by one on each freeze; its current value tells the prison timers which players belong
     * to the latest cast.
     */
    private int prisonCount = 0;

    public SnowGolemToken(XTokenSMP plugin) {
        super(plugin, "snow_golem", "Snow Golem Token",
                "Frost Prison", "Freezes all enemies within 30 blocks in place for 20 seconds", 20,
                "Ice Spikes", "Shoots burst of ice spikes at nearest enemy", 20,
                1008, 15);
    }

    /**
     * freezeEnemies must run before startFrostPrison, because the prison timer copies prisonCount
     * when it is created; in the other order it would take the previous number and release the
     * wrong players.
     */
    @Override
    public void activateAbility(Player player) {
        // Ice shatter sound effects
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.5f, 0.5f);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_SNOW_PLACE, 1.2f, 0.6f);

        // Create frost wave effect
        createFrostWave(player);

        // Freeze all enemies within 30 blocks
        freezeEnemies(player);

        // Start frost prison effect
        startFrostPrison(player);
    }

    private void createFrostWave(Player player) {
        Location center = player.getLocation();

        // center is read once, so the wave keeps expanding around the cast point even if the
        // caster walks away.
        new BukkitRunnable() {
            double radius = 0;
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                // Radius after run n is 1.5 * n, e.g. 1.5, 3.0, ..., 30.0 at run 20.
                radius += 1.5;

                // Create expanding frost wave
                for (int i = 0; i < 40; i++) {
                    // 40 points evenly spaced, 9 degrees apart, on a circle 0.1 above the cast
                    // height.
                    double angle = 2 * Math.PI * i / 40;
                    double x = radius * Math.cos(angle);
                    double z = radius * Math.sin(angle);
                    // Cloning keeps add from moving center, which every later point and run
                    // depends on.
                    Location particleLoc = center.clone().add(x, 0.1, z);

                    center.getWorld().spawnParticle(Particle.SNOWFLAKE, particleLoc,
                            3, 0.2, 0.2, 0.2, 0.05);
                    center.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                            1, new Particle.DustOptions(Color.fromRGB(173, 216, 230), 1.5f));

                    // i = 0, 8, 16, 24 and 32 give five ice-crack bursts per ring.
                    if (i % 8 == 0) {
                        center.getWorld().spawnParticle(Particle.BLOCK_CRACK, particleLoc,
                                5, 0.1, 0.1, 0.1, 0.1, Material.ICE.createBlockData());
                    }
                }

                // Both limits are reached on run 20 (20 * 1.5 = 30); with a 2-tick period the wave
                // lasts about 40 ticks.
                if (radius >= 30 || ticks >= 20) {
                    cancel();
                }

                if (ticks % 3 == 0) {
                    // Pitch rises with each sounding run: run 3 gives 0.95, run 18 gives 1.7.
                    center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 0.3f, 0.8f + (ticks * 0.05f));
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void freezeEnemies(Player player) {
        // Incremented before the loop, so every player frozen in this call shares the new number.
        prisonCount++;

        // The search area is a box reaching 30 blocks each way around the caster, and the caster
        // is not included; only Player entities are frozen, and other mobs are ignored.
        for (Entity entity : player.getNearbyEntities(30, 30, 30)) {
            if (entity instanceof Player) {
                // Putting the UUID overwrites any earlier prison number, so a player frozen again
                // belongs only to the newest prison.
                Player targetPlayer = (Player) entity;

                // Skip trusted players
                if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                    continue;
                }

                // Add to frozen players set
                frozenPlayers.put(targetPlayer.getUniqueId(), prisonCount);

                // Freeze effects
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 400, 255)); // Complete freeze
                // All three effects last 400 ticks (20 s), the same length as the prison timer,
                // which also removes them early when it ends.
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 400, 200)); // Prevent jumping
                targetPlayer.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 400, 1)); // Weakened

                // Visual freeze effect
                Location playerLoc = targetPlayer.getLocation();
                // 30 dust particles at random points within 1 block sideways and 0 to 2 blocks up
                // from the player's feet.
                for (int i = 0; i < 30; i++) {
                    double offsetX = (random.nextDouble() - 0.5) * 2;
                    double offsetY = random.nextDouble() * 2;
                    double offsetZ = (random.nextDouble() - 0.5) * 2;
                    Location particleLoc = playerLoc.clone().add(offsetX, offsetY, offsetZ);

                    playerLoc.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                            1, new Particle.DustOptions(Color.fromRGB(173, 216, 230), 1.0f));
                }

                // Freeze sound
                targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 0.8f);
            }
        }

        // Register the movement listener unless it is already registered
        boolean registered = HandlerList.getRegisteredListeners(plugin).stream()
                .anyMatch(registeredListener -> registeredListener.getListener() == this);
        // The listener is unregistered whenever the map empties, so a later cast may need to
        // register it again; a second registration would deliver each move event to onPlayerMove
        // twice.
        if (!registered) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    private void startFrostPrison(Player player) {
        // Runs every tick, one timer per cast; overlapping casts each have their own timer.
        new BukkitRunnable() {
            int ticks = 0;
            // Copied when the timer is created, right after freezeEnemies incremented prisonCount.
            final int prison = prisonCount;

            @Override
            public void run() {
                ticks++;

                // Apply frost effects to frozen players
                for (UUID frozenUUID : new HashSet<>(frozenPlayers.keySet())) {
                    // Particles are drawn for every frozen player, including players held by other
                    // prisons; offline or unknown UUIDs are skipped but stay in the map.
                    Player frozenPlayer = plugin.getServer().getPlayer(frozenUUID);
                    if (frozenPlayer != null && frozenPlayer.isOnline()) {
                        // Ice particle effects around frozen player
                        Location playerLoc = frozenPlayer.getLocation();
                        // 8 ice-crack particles per player per tick; i = 0, 3 and 6 also add a
                        // snowflake.
                        for (int i = 0; i < 8; i++) {
                            double offsetX = (random.nextDouble() - 0.5) * 1.5;
                            double offsetY = random.nextDouble() * 2;
                            double offsetZ = (random.nextDouble() - 0.5) * 1.5;
                            Location particleLoc = playerLoc.clone().add(offsetX, offsetY, offsetZ);

                            playerLoc.getWorld().spawnParticle(Particle.BLOCK_CRACK, particleLoc,
                                    1, 0, 0, 0, 0, Material.ICE.createBlockData());

                            if (i % 3 == 0) {
                                playerLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, particleLoc,
                                        1, 0.1, 0.1, 0.1, 0.02);
                            }
                        }

                        // Periodic shiver sounds
                        if (ticks % 60 == 0) {
                            // Sounds at ticks 60, 120, ..., 360: six times per prison, since 400
                            // is not a multiple of 60.
                            frozenPlayer.playSound(playerLoc, Sound.BLOCK_SNOW_PLACE, 0.5f, 0.8f);
                        }
                    }
                }

                if (ticks >= 400) { // 20 seconds
                    // cancel only stops further runs; the release below still finishes in this
                    // same run.
                    cancel();

                    // Unfreeze the players of this prison that no later prison froze again
                    for (UUID frozenUUID : new HashSet<>(frozenPlayers.keySet())) {
                        // Example: prison 1 freezes A and B; prison 2 later freezes B again, so B
                        // maps to 2. When prison 1 ends it releases only A, and B waits for prison
                        // 2. The Integer value is unboxed for the comparison.
                        if (frozenPlayers.get(frozenUUID) != prison) continue;
                        // The entry is removed even for an offline player, in which case their
                        // potion effects are not removed here.
                        frozenPlayers.remove(frozenUUID);
                        Player frozenPlayer = plugin.getServer().getPlayer(frozenUUID);
                        if (frozenPlayer != null && frozenPlayer.isOnline()) {
                            // Remove freeze effects
                            frozenPlayer.removePotionEffect(PotionEffectType.SLOW);
                            frozenPlayer.removePotionEffect(PotionEffectType.JUMP);
                            frozenPlayer.removePotionEffect(PotionEffectType.WEAKNESS);

                            // Shatter sound
                            frozenPlayer.playSound(frozenPlayer.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.2f);

                            // Shatter particles
                            Location playerLoc = frozenPlayer.getLocation();
                            for (int i = 0; i < 20; i++) {
                                double offsetX = (random.nextDouble() - 0.5) * 2;
                                double offsetY = random.nextDouble() * 2;
                                double offsetZ = (random.nextDouble() - 0.5) * 2;
                                Location particleLoc = playerLoc.clone().add(offsetX, offsetY, offsetZ);

                                playerLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, particleLoc,
                                        1, 0, 0, 0, 0);
                            }
                        }
                    }

                    // While a later prison still holds players, the listener stays registered.
                    if (frozenPlayers.isEmpty()) {
                        HandlerList.unregisterAll(SnowGolemToken.this);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // While registered, this handler sees every player's moves, but only UUIDs in
        // frozenPlayers are affected.
        if (frozenPlayers.containsKey(player.getUniqueId())) {
            Location from = event.getFrom();
            Location to = event.getTo();

            // Prevent movement
            if (to != null && (from.getX() != to.getX() || from.getZ() != to.getZ() || from.getY() < to.getY())) {
                // Any change in X or Z, or any rise in Y, sends the player back to from, while
                // falling is allowed. Turning the head alone passes the test, and a move that is
                // reverted also restores from's yaw and pitch. The sound plays on about one in ten
                // blocked moves.
                event.setTo(from);

                // Freezing sound when trying to move
                if (random.nextInt(10) == 0) {
                    player.playSound(player.getLocation(), Sound.BLOCK_SNOW_BREAK, 0.3f, 1.2f);
                }
            }
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Ice cracking sound
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_FANGS_ATTACK, 1.0f, 0.8f);

        // Find nearest enemy
        LivingEntity nearestEnemy = findNearestEnemy(player, 25);
        // The cast sounds have already played even when no target is found.
        if (nearestEnemy == null) return;

        // Launch ice spikes
        launchIceSpikes(player, nearestEnemy);
    }

    private LivingEntity findNearestEnemy(Player player, double range) {
        LivingEntity nearest = null;
        // Starting at range drops entities in the corners of the search box; a box of half-size 25
        // reaches up to about 43 blocks away.
        double closestDistance = range;

        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            if (entity instanceof LivingEntity &&
                    !(entity instanceof Player && plugin.isTrusted(entity.getUniqueId()))) {

                // getNearbyEntities leaves out the caster, so the caster can never be picked; ties
                // keep the first entity found because the test is strict.
                double distance = player.getLocation().distance(entity.getLocation());
                if (distance < closestDistance) {
                    closestDistance = distance;
                    nearest = (LivingEntity) entity;
                }
            }
        }

        return nearest;
    }

    private void launchIceSpikes(Player player, LivingEntity target) {
        Location playerLoc = player.getEyeLocation();
        // Aims one block above the target's feet; both locations are fixed at cast time, so the
        // spikes do not follow a moving target.
        Location targetLoc = target.getLocation().add(0, 1, 0);

        // Launch multiple ice spikes
        int spikeCount = 5 + random.nextInt(3);

        // nextInt(3) gives 0 to 2, so 5 to 7 spikes, launched at delays of 0, 2, ..., up to 12
        // ticks.
        for (int i = 0; i < spikeCount; i++) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Create spike trajectory with spread
                    Location spreadTargetLoc = targetLoc.clone().add(
                            (random.nextDouble() - 0.5) * 4,
                            (random.nextDouble() - 0.5) * 2,
                            (random.nextDouble() - 0.5) * 4
                    );

                    // Each spike aims at a different point within 2 blocks sideways and 1 block
                    // vertically of targetLoc.
                    launchSingleIceSpike(player, playerLoc, spreadTargetLoc, target);
                }
            }.runTaskLater(plugin, i * 2L);
        }
    }

    private void launchSingleIceSpike(Player caster, Location start, Location target, LivingEntity targetEntity) {
        // The direction is fixed once, so the spike flies in a straight line.
        Vector direction = target.toVector().subtract(start.toVector()).normalize();

        new BukkitRunnable() {
            Location current = start.clone();
            double distance = 0;
            // Example: a target 10 blocks away gives 15, so the spike travels at most 15 ticks,
            // one block per tick.
            final double maxDistance = start.distance(target) + 5;

            @Override
            public void run() {
                distance += 1.0;
                current.add(direction.clone().multiply(1.0));

                // Ice spike particle trail
                current.getWorld().spawnParticle(Particle.REDSTONE, current,
                        3, 0.1, 0.1, 0.1, 0, new Particle.DustOptions(Color.fromRGB(173, 216, 230), 1.5f));
                current.getWorld().spawnParticle(Particle.SNOWFLAKE, current,
                        2, 0.1, 0.1, 0.1, 0.05);
                current.getWorld().spawnParticle(Particle.BLOCK_CRACK, current,
                        1, 0, 0, 0, 0, Material.ICE.createBlockData());

                // Check collision
                for (Entity entity : current.getWorld().getNearbyEntities(current, 1, 1, 1)) {
                    // World.getNearbyEntities includes the caster, so the caster is excluded here;
                    // any living entity within 1 block of the spike, not just the aimed target,
                    // can be hit.
                    if (entity instanceof LivingEntity && entity != caster &&
                            !(entity instanceof Player && plugin.isTrusted(entity.getUniqueId()))) {

                        LivingEntity livingEntity = (LivingEntity) entity;

                        // Damage and effects
                        livingEntity.damage(6.0);

                        // Knockback
                        Vector knockback = direction.clone().multiply(1.5).setY(0.5);
                        // Pushes along the flight direction at 1.5 times its length horizontally,
                        // with the vertical speed set to 0.5.
                        entity.setVelocity(knockback);

                        // Temporary slowness and weakness
                        livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 2));
                        livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 1));

                        // Impact particles
                        entity.getWorld().spawnParticle(Particle.BLOCK_CRACK,
                                entity.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0.1,
                                Material.ICE.createBlockData());

                        entity.getWorld().playSound(entity.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.5f);

                        // One hit per spike; return skips the end-of-range burst below.
                        cancel();
                        return;
                    }
                }

                // Reached max distance
                if (distance >= maxDistance) {
                    // Reached only if no entity was hit by the time distance reaches maxDistance.
                    current.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, current, 1, 0, 0, 0, 0);
                    current.getWorld().spawnParticle(Particle.SNOWFLAKE, current, 15, 1, 1, 1, 0.1);
                    current.getWorld().playSound(current, Sound.BLOCK_SNOW_BREAK, 1.0f, 0.8f);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
