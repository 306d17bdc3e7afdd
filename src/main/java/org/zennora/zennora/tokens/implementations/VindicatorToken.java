package org.zennora.zennora.tokens.implementations;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;
import org.bukkit.entity.Vindicator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

/**
 * Token whose primary ability summons four vindicators and four vexes for the user, and whose
 * secondary leaps at a target and slams the ground.
 */
public class VindicatorToken extends MobToken {

    public VindicatorToken(XTokenSMP plugin) {
        super(plugin, "vindicator", "Vindicator Token",
                "Axe Cleave", "Powerful axe attack in cone", 15,
                "Axe Slam", "Jumps toward target and slams with axe, damaging nearby enemies", 20,
                1027, 18);
    }

    @Override
    public void activateAbility(Player player) {
        // Immense sounds for summoning hordes
        player.playSound(player.getLocation(), Sound.ENTITY_VINDICATOR_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_VINDICATOR_CELEBRATE, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_VEX_AMBIENT, 0.8f, 1.2f);
        player.playSound(player.getLocation(), Sound.EVENT_RAID_HORN, 0.6f, 0.8f);

        Location playerLoc = player.getLocation();

        // Create spectacular summoning effects
        createIllagerArmySummoningEffect(player);

        // Summon 4 vindicators
        summonVindicators(player, playerLoc);

        // Summon 4 vexes along with vindicators
        summonVexes(player, playerLoc);
    }

    private void createIllagerArmySummoningEffect(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                Location loc = player.getLocation();

                // Creating dark magical portal
                player.getWorld().spawnParticle(Particle.SMOKE_LARGE, loc.add(0, 1, 0), 30, 1.5, 1.0, 1.5, 0.1);
                player.getWorld().spawnParticle(Particle.SPELL_WITCH, loc, 25, 1.0, 1.0, 1.0, 0.2);
                player.getWorld().spawnParticle(Particle.ASH, loc, 20, 1.2, 0.8, 1.2, 0.05);

                // Ground tremors and explosion effects
                if (ticks % 8 == 0) {
                    for (int i = 0; i < 4; i++) {
                        Location groundLoc = loc.clone().add(
                                (Math.random() - 0.5) * 6,
                                -1,
                                (Math.random() - 0.5) * 6
                        );
                        player.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, groundLoc, 3, 0.2, 0.0, 0.2, 0.0);
                    }
                }

                if (ticks >= 100) { // 10 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    private void summonVindicators(Player player, Location center) {
        for (int i = 0; i < 4; i++) {
            // Spawn 4 meters away in each cardinal direction
            double angle = Math.toRadians(i * 90);
            double x = center.getX() + 4 * Math.cos(angle);
            double z = center.getZ() + 4 * Math.sin(angle);
            Location vindicatorLoc = new Location(center.getWorld(), x, center.getY(), z);

            // Find ground level
            while (vindicatorLoc.getBlock().isEmpty() && vindicatorLoc.getY() > center.getY() - 5) {
                vindicatorLoc.subtract(0, 1, 0);
            }
            vindicatorLoc.add(0, 1, 0);

            Vindicator vindicator = (Vindicator) center.getWorld().spawnEntity(vindicatorLoc, EntityType.VINDICATOR);
            vindicator.setCustomName("§4" + player.getName() + "'s Vindicator");
            vindicator.setCustomNameVisible(true);
            vindicator.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer

            // Prevent them from targeting their owner, but allow targeting others
            vindicator.setTarget(null);

            // Give each vindicator an iron axe
            ItemStack ironAxe = new ItemStack(Material.IRON_AXE);
            vindicator.getEquipment().setItemInMainHand(ironAxe);
            vindicator.getEquipment().setItemInMainHandDropChance(0.0f); // Don't drop the axe

            // Mark as owned by player
            PersistentDataContainer pdc = vindicator.getPersistentDataContainer();
            // isOwnSummon reads this key so the slam and its targeting skip the user's own
            // summons.
            pdc.set(new NamespacedKey(plugin, "owner"), PersistentDataType.STRING, player.getUniqueId().toString());

            // Spawn effect
            vindicator.getWorld().spawnParticle(Particle.SMOKE_LARGE, vindicatorLoc, 20, 0.5, 1.0, 0.5, 0.1);
            // add() changes vindicatorLoc, so the witch particles and the sound are one block
            // above the spawn point.
            vindicator.getWorld().spawnParticle(Particle.SPELL_WITCH, vindicatorLoc.add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.1);
            vindicator.getWorld().playSound(vindicatorLoc, Sound.ENTITY_VINDICATOR_CELEBRATE, 0.8f, 1.0f);

            // Make vindicators target enemies
            targetNearbyEnemies(vindicator, player, center);

            // Despawn after 1000 ticks (50 seconds)
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Skips the effects if the mob already died or was removed.
                    if (vindicator.isValid()) {
                        vindicator.getWorld().spawnParticle(Particle.SMOKE_NORMAL, vindicator.getLocation(), 25, 0.5, 1.0, 0.5, 0.1);
                        vindicator.getWorld().playSound(vindicator.getLocation(), Sound.ENTITY_VINDICATOR_HURT, 0.5f, 1.0f);
                        vindicator.remove();
                    }
                }
            }.runTaskLater(plugin, 1000L);
        }
    }

    private void summonVexes(Player player, Location center) {
        for (int i = 0; i < 4; i++) {
            // Spawn vexes at slightly different positions and flying
            double angle = Math.toRadians(i * 90 + 45); // Offset by 45 degrees from vindicators
            double x = center.getX() + 3 * Math.cos(angle);
            double z = center.getZ() + 3 * Math.sin(angle);
            // No ground search here: vexes spawn 2 blocks above the centre's height, wherever that
            // is.
            Location vexLoc = new Location(center.getWorld(), x, center.getY() + 2, z); // Float 2 blocks in air

            Vex vex = (Vex) center.getWorld().spawnEntity(vexLoc, EntityType.VEX);
            vex.setCustomName("§5" + player.getName() + "'s Vex");
            vex.setCustomNameVisible(true);
            vex.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer

            // Prevent them from targeting their owner initially, but allow targeting others
            vex.setTarget(null);

            // Mark as owned by player
            PersistentDataContainer vexPdc = vex.getPersistentDataContainer();
            vexPdc.set(new NamespacedKey(plugin, "owner"), PersistentDataType.STRING, player.getUniqueId().toString());

            // Spawn effect for vexes
            vex.getWorld().spawnParticle(Particle.SPELL_WITCH, vexLoc, 15, 0.5, 0.5, 0.5, 0.1);
            vex.getWorld().spawnParticle(Particle.PORTAL, vexLoc, 10, 0.3, 0.3, 0.3, 0.1);
            vex.getWorld().playSound(vexLoc, Sound.ENTITY_VEX_AMBIENT, 0.8f, 1.2f);

            // Make vexes target enemies from their ability
            targetNearbyEnemiesVex(vex, player, center);

            // Despawn after 800 ticks (40 seconds) - slightly shorter than vindicators
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (vex.isValid()) {
                        vex.getWorld().spawnParticle(Particle.SMOKE_NORMAL, vex.getLocation(), 20, 0.5, 0.5, 0.5, 0.1);
                        vex.getWorld().playSound(vex.getLocation(), Sound.ENTITY_VEX_DEATH, 0.5f, 1.0f);
                        vex.remove();
                    }
                }
            }.runTaskLater(plugin, 800L);
        }
    }

    private void targetNearbyEnemies(Vindicator vindicator, Player owner, Location center) {
        // Only players are ever chosen; nearby mobs are ignored. If no enemy is found, the current
        // target is kept unless it is the owner.
        BukkitRunnable enemyTargeter = new BukkitRunnable() {
            @Override
            public void run() {
                if (!vindicator.isValid()) {
                    cancel();
                    return;
                }

                // Find nearby enemies (all players except trusted players and the owner)
                Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(
                        vindicator.getLocation(), 30, 30, 30);

                Player nearestEnemy = null;
                // Starting at the maximum lets the first valid player win the first comparison.
                double nearestDistance = Double.MAX_VALUE;

                for (Entity entity : nearbyEntities) {
                    if (entity instanceof Player && !entity.equals(owner)) {
                        Player targetPlayer = (Player) entity;

                        // Check if target is a player (not trusted)
                        if (!plugin.isTrusted(targetPlayer.getUniqueId()) && !targetPlayer.equals(owner)) {
                            double distance = vindicator.getLocation().distance(entity.getLocation());
                            if (distance < nearestDistance) {
                                nearestDistance = distance;
                                nearestEnemy = targetPlayer;
                            }
                        }
                    }
                }

                // Set target if found an enemy
                if (vindicator.getTarget() != null && vindicator.getTarget().equals(owner)) {
                    vindicator.setTarget(null);
                }

                if (nearestEnemy != null && !nearestEnemy.equals(owner)) {
                    vindicator.setTarget(nearestEnemy);

                    // Add some particles to show targeting
                    if (Math.random() < 0.4) {
                        Location vindicatorLoc = vindicator.getEyeLocation();
                        vindicator.getWorld().spawnParticle(Particle.CRIT, vindicatorLoc, 5, 0.3, 0.3, 0.3, 0.1);
                    }
                }
            }
        };

        enemyTargeter.runTaskTimer(plugin, 0, 25); // Update every 1.25 seconds
    }

    private void targetNearbyEnemiesVex(Vex vex, Player owner, Location center) {
        BukkitRunnable vexTargeter = new BukkitRunnable() {
            @Override
            public void run() {
                if (!vex.isValid()) {
                    cancel();
                    return;
                }

                // Find nearby enemies (all players except trusted players and the owner)
                Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(
                        vex.getLocation(), 30, 30, 30);

                Player nearestEnemy = null;
                double nearestDistance = Double.MAX_VALUE;

                for (Entity entity : nearbyEntities) {
                    if (entity instanceof Player && !entity.equals(owner)) {
                        Player targetPlayer = (Player) entity;

                        // Check if target is a player (not trusted)
                        if (!plugin.isTrusted(targetPlayer.getUniqueId())) {
                            double distance = vex.getLocation().distance(entity.getLocation());
                            if (distance < nearestDistance) {
                                nearestDistance = distance;
                                nearestEnemy = targetPlayer;
                            }
                        }
                    }
                }

                // Set target if found an enemy
                if (nearestEnemy != null && !nearestEnemy.equals(owner)) {
                    vex.setTarget(nearestEnemy);

                    // Add some particles to show targeting
                    if (Math.random() < 0.3) {
                        Location vexLoc = vex.getLocation();
                        vex.getWorld().spawnParticle(Particle.SPELL_WITCH, vexLoc, 3, 0.2, 0.2, 0.2, 0.05);
                    }
                } else {
                    // If no enemies found, ensure vex doesn't target the owner
                    if (vex.getTarget() != null && vex.getTarget().equals(owner)) {
                        vex.setTarget(null);
                    }
                }
            }
        };

        vexTargeter.runTaskTimer(plugin, 0, 30); // Update every 1.5 seconds
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Spectacular axe slam with jump attack
        player.playSound(player.getLocation(), Sound.ENTITY_VINDICATOR_CELEBRATE, 1.2f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 1.2f);

        // Find nearest living entity that isn't a trusted player as target
        LivingEntity target = findNearestTarget(player, 15.0);

        if (target != null) {
            performAxeSlam(player, target);
        } else {
            // No target found, do a ground slam instead
            performGroundSlam(player, player.getLocation());
        }
    }

    private LivingEntity findNearestTarget(Player player, double range) {
        LivingEntity nearest = null;
        // Starting at range drops entities in the corners of the search box that are more than 15
        // blocks away.
        double closestDistance = range;

        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            if (entity instanceof LivingEntity && !isOwnSummon(player, entity)) {
                // Skip trusted players, own summons and non-living entities
                if (!(entity instanceof Player) || !plugin.isTrusted(entity.getUniqueId())) {
                    double distance = player.getLocation().distance(entity.getLocation());
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        nearest = (LivingEntity) entity;
                    }
                }
            }
        }

        return nearest;
    }

    private boolean isOwnSummon(Player player, Entity entity) {
        // An entity without the key returns null, which never equals the UUID string, so it counts
        // as not owned.
        return player.getUniqueId().toString().equals(entity.getPersistentDataContainer().get(
                new NamespacedKey(plugin, "owner"), PersistentDataType.STRING));
    }

    private void performAxeSlam(Player player, LivingEntity target) {
        // Calculate jump toward target
        Location startLoc = player.getLocation();
        // Captured once; if the target moves during the leap, the slam still lands at this old
        // spot.
        Location targetLoc = target.getLocation().add(0, 0.5, 0);

        // Create initial jump velocity toward target
        Vector jumpVector = targetLoc.toVector().subtract(startLoc.toVector());
        // Y replaces the real height difference before normalizing. Target 10 blocks east: (10,
        // 0.8, 0) becomes about (1.50, 0.12, 0), a flat lunge. Target 1 block east: about (1.17,
        // 0.94, 0).
        jumpVector.setY(0.8); // Upward component
        jumpVector.normalize().multiply(1.5); // Forward speed

        // Apply jump velocity to player
        player.setVelocity(jumpVector);

        // Create launch effects
        startLoc.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, startLoc.add(0, 0.5, 0), 5, 0.5, 0.2, 0.5, 0.1);
        startLoc.getWorld().spawnParticle(Particle.CRIT, startLoc, 15, 1.0, 1.0, 1.0, 0.2);
        player.playSound(startLoc, Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);

        // Track player during jump and trigger slam on landing
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                double distance = player.getLocation().distance(targetLoc);

                // If player is close enough to target or has been jumping too long, slam!
                if (distance < 3.0 || ticks >= 30) {
                    cancel();
                    executeAxeSlam(player, targetLoc);
                }
            }
        }.runTaskTimer(plugin, 5, 1);
    }

    private void executeAxeSlam(Player player, Location slamLoc) {
        // Find ground level at slam location
        Location groundLoc = slamLoc.clone();
        // Searches at most 10 blocks down for a solid block and ends one above it. If the start is
        // already solid, the result is one block above it.
        while (!groundLoc.getBlock().getType().isSolid() && groundLoc.getY() > slamLoc.getY() - 10) {
            groundLoc.subtract(0, 1, 0);
        }
        groundLoc.add(0, 1, 0); // Move up one block from ground

        // Ensure player lands at the correct location
        player.teleport(groundLoc);

        // Create massive slam effect
        createSlamEffect(groundLoc);

        // Damage nearby enemies (not trusted players)
        for (Entity entity : groundLoc.getWorld().getNearbyEntities(groundLoc, 5, 5, 5)) {
            if (entity instanceof LivingEntity && entity != player && !isOwnSummon(player, entity)) {
                // Skip trusted players and own summons
                if (!(entity instanceof Player) || !plugin.isTrusted(entity.getUniqueId())) {
                    LivingEntity livingEntity = (LivingEntity) entity;

                    // Calculate damage based on distance (closer = more damage)
                    double distance = entity.getLocation().distance(groundLoc);
                    // Example: 2 blocks away gives 16 - 5.2 = 10.8. From 5 blocks on, including
                    // the corners of the box, the 3.0 floor applies.
                    double damage = Math.max(3.0, 16.0 - (distance * 2.6)); // 16 damage at center, 3 at edge

                    // No source entity is passed, so the damage is not credited to the player.
                    livingEntity.damage(damage);

                    // Apply knockback
                    Vector knockback = entity.getLocation().toVector()
                            .subtract(groundLoc.toVector()).normalize();
                    // The vertical part becomes 0.7 × 2.5 = 1.75; the outward horizontal push is
                    // at most 2.5.
                    knockback.setY(0.7);
                    knockback.multiply(2.5);
                    entity.setVelocity(knockback);

                    // Apply heavy slow effect
                    livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 80, 3));
                    livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 120, 2));

                    // Visual impact on target
                    entity.getWorld().spawnParticle(Particle.CRIT, entity.getLocation().add(0, 1, 0), 10, 0.5, 0.5, 0.5, 0.2);
                    entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 0.8f);
                }
            }
        }
    }

    private void performGroundSlam(Player player, Location slamLoc) {
        // Fallback ground slam without target
        executeAxeSlam(player, slamLoc);
    }

    private void createSlamEffect(Location center) {
        // Huge explosion particles
        center.getWorld().spawnParticle(Particle.EXPLOSION_HUGE, center, 3, 1.0, 0.5, 1.0, 0.0);
        center.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, center, 8, 2.0, 1.0, 2.0, 0.1);

        // Ground cracking effect
        center.getWorld().spawnParticle(Particle.BLOCK_CRACK, center, 50, 3.0, 1.0, 3.0, 0.1,
                Material.STONE.createBlockData());

        // Expanding shockwave ring
        new BukkitRunnable() {
            double radius = 0;
            int wave = 0;

            @Override
            public void run() {
                wave++;
                // Waves 1 to 6 reach radii 1.5 to 9.0, so both stop conditions hit on the sixth
                // wave, 12 ticks in.
                radius += 1.5;

                for (int i = 0; i < 36; i++) {
                    // 36 points, 10 degrees apart, make the full ring.
                    double angle = Math.toRadians(i * 10);
                    double x = center.getX() + radius * Math.cos(angle);
                    double z = center.getZ() + radius * Math.sin(angle);

                    Location particleLoc = new Location(center.getWorld(), x, center.getY() + 0.1, z);
                    center.getWorld().spawnParticle(Particle.CRIT, particleLoc, 3, 0.1, 0.1, 0.1, 0.1);
                    center.getWorld().spawnParticle(Particle.BLOCK_DUST, particleLoc, 2, 0.1, 0.1, 0.1, 0.0,
                            Material.STONE.createBlockData());

                    // Vertical component for impact feeling
                    if (i % 6 == 0) {
                        center.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc.add(0, 0.5, 0), 1, 0.1, 0.1, 0.1, 0.05);
                    }
                }

                // Play impact sounds with each wave
                if (wave % 3 == 0) {
                    // Fires on waves 3 and 6, with pitch rising from 0.9 to 1.2.
                    center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 0.6f + (wave * 0.1f));
                }

                if (wave >= 6 || radius >= 9.0) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 2);

        // Powerful impact sounds
        center.getWorld().playSound(center, Sound.ENTITY_IRON_GOLEM_ATTACK, 2.0f, 0.6f);
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.8f);
        center.getWorld().playSound(center, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1.2f, 0.5f);
    }


}
