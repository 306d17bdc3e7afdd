/*
 * Gives an Evoker-themed token two abilities built from Bukkit scheduler tasks. The primary
 * ability starts four effects at once from the cast point: a particle aura that follows the
 * caster, four named vexes that pick targets and then despawn, four expanding rings of evoker
 * fangs, and an immediate Weakness II on nearby players. The secondary ability runs a per-tick
 * spiral of fangs for 15 seconds. Each BukkitRunnable keeps its own counter and stops itself, so
 * the tasks share only the player and the location captured when the ability was used. The owner
 * check and plugin.isTrusted keep the caster and trusted players out of vex targeting and
 * weakness.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vex;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class EvokerToken extends MobToken {

    public EvokerToken(XTokenSMP plugin) {
        super(plugin, "evoker", "Evoker Token", "Vex Summon", "Summons vex to attack enemies", 15,
                "Evoker Fangs Spiral", "Summons spiral of evoker fangs in all directions for 15 seconds", 20,
                1022, 18);
    }

    @Override
    public void activateAbility(Player player) {
        // Play evoker summoning sound
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_VEX_AMBIENT, 0.8f, 1.2f);

        // Captured once, so the vex ring, the fang rings and the weakness area stay where the
        // ability was used even if the player moves away.
        Location playerLoc = player.getLocation();

        // Create summoning circle effect
        createSummoningEffect(player);

        // Summon 4 vexes around the player
        summonVexes(player, playerLoc);

        // Create evoker fangs trap around player
        createEvokerFangs(player, playerLoc);

        // Apply weakness to nearby enemies
        applyWeaknessToEnemies(player, playerLoc);
    }

    private void createSummoningEffect(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // A fresh location is read on every run, so the aura follows the player. The add
                // below changes only this copy, and it also raises the enchantment particles one
                // block.
                Location loc = player.getLocation();

                // Create magical summoning circle
                player.getWorld().spawnParticle(Particle.SPELL_WITCH,
                        loc.add(0, 1, 0),
                        20, 1, 1, 1, 0.1);

                // Enchantment particles
                player.getWorld().spawnParticle(Particle.ENCHANTMENT_TABLE,
                        loc,
                        15, 1, 1, 1, 0.2);

                // 60 runs with a 2-tick period make 120 ticks.
                if (ticks >= 60) { // 6 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    private void summonVexes(Player player, Location center) {
        for (int i = 0; i < 4; i++) {
            // Places the vexes at 0°, 90°, 180° and 270° on a 3-block circle. For example, i = 1
            // gives cos = 0 and sin = 1, which puts the vex at (x, z + 3), two blocks above the
            // centre.
            double angle = Math.toRadians(i * 90); // 90 degrees apart
            double x = center.getX() + (3 * Math.cos(angle));
            double z = center.getZ() + (3 * Math.sin(angle));

            Location vexLoc = new Location(center.getWorld(), x, center.getY() + 2, z);
            // The cast depends on spawnEntity returning a Vex when asked for EntityType.VEX.
            Vex vex = (Vex) center.getWorld().spawnEntity(vexLoc, EntityType.VEX);

            vex.setCustomName("§6" + player.getName() + "'s Vex");
            vex.setCustomNameVisible(true);
            vex.setPersistent(false); // Not saved with its chunk, so it can't outlive the despawn timer
            vex.setTarget(null); // Start without target

            // Mark vex as owned by player
            vex.getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "owner"),
                    PersistentDataType.STRING,
                    player.getUniqueId().toString());

            // Summoning effect
            vex.getWorld().spawnParticle(Particle.ENCHANTMENT_TABLE, vexLoc, 15, 0.5, 0.5, 0.5, 0.1);
            vex.getWorld().spawnParticle(Particle.SPELL_WITCH, vexLoc.add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0.05);

            // Make vex attack enemies
            targetNearbyEnemies(vex, player, center);

            // Remove vex after 30 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // isValid is false once the vex has died or been removed, so this removal and
                    // its smoke only happen for a vex that still exists.
                    if (vex.isValid()) {
                        vex.getWorld().spawnParticle(Particle.SMOKE_NORMAL,
                                vex.getLocation(),
                                20, 0.5, 0.5, 0.5, 0.1);
                        vex.remove();
                    }
                }
            }.runTaskLater(plugin, 600L); // 30 seconds
        }
    }

    /**
     * Repeats while the vex exists. It starts 20 ticks after the spawn, then runs every 40 ticks.
     * Each run points the vex at the nearest player within a 20-block box around the vex, skipping
     * the owner and trusted players.
     */
    private void targetNearbyEnemies(Vex vex, Player owner, Location center) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // This is the only exit for the loop. It normally fires after the 600-tick despawn
                // task removes the vex.
                if (!vex.isValid()) {
                    cancel();
                    return;
                }

                // Clear the target if it is the owner
                if (vex.getTarget() != null && vex.getTarget().equals(owner)) {
                    vex.setTarget(null);
                }

                // Find nearby enemies
                Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(
                        vex.getLocation(), 20, 20, 20);

                Player nearestEnemy = null;
                // Starting at the largest double means the first eligible player always becomes
                // the nearest so far.
                double nearestDistance = Double.MAX_VALUE;

                for (Entity entity : nearbyEntities) {
                    if (entity instanceof Player && !entity.equals(owner)) {
                        Player targetPlayer = (Player) entity;

                        // Don't target the owner or trusted players
                        if (targetPlayer.equals(owner) || plugin.isTrusted(targetPlayer.getUniqueId())) {
                            continue;
                        }

                        double distance = vex.getLocation().distance(entity.getLocation());
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestEnemy = targetPlayer;
                        }
                    }
                }

                // Set target if found
                if (nearestEnemy != null && !nearestEnemy.equals(owner)) {
                    // When no player qualifies, the target the vex already has is left as it is.
                    vex.setTarget(nearestEnemy);
                }
            }
        }.runTaskTimer(plugin, 20, 40); // Check targets every 2 seconds
    }

    /**
     * Four waves of eight fangs, 45° apart, centred on the cast point. The first wave comes 20
     * ticks after casting and the next ones follow every 10 ticks, so the rings appear at ticks
     * 20, 30, 40 and 50.
     */
    private void createEvokerFangs(Player player, Location center) {
        new BukkitRunnable() {
            int wave = 0;

            @Override
            public void run() {
                wave++;

                // Create 8 fangs in a circle pattern expanding outward
                for (int i = 0; i < 8; i++) {
                    double angle = Math.toRadians(i * 45); // 45 degrees apart
                    // Waves 1 to 4 give radii of 3, 6, 9 and 12 blocks.
                    double radius = wave * 3; // Expand by 3 blocks each wave

                    if (radius <= 20) { // Max radius of 20 blocks
                        double x = center.getX() + (radius * Math.cos(angle));
                        double z = center.getZ() + (radius * Math.sin(angle));

                        // Find ground level
                        Location fangLoc = new Location(center.getWorld(), x, center.getY(), z);
                        // Steps down through empty blocks, but no lower than five below the
                        // centre, then moves back up one. With the centre at Y 64, air at 64 and
                        // 63, and ground at 62, the loop stops at 62 and the fang is placed at 63.
                        // Over a drop deeper than five blocks it stops at 59 and places the fang
                        // at 60.
                        while (fangLoc.getBlock().isEmpty() && fangLoc.getY() > center.getY() - 5) {
                            fangLoc.subtract(0, 1, 0);
                        }
                        fangLoc.add(0, 1, 0); // Place above ground

                        // Spawn evoker fangs
                        EvokerFangs fangs = (EvokerFangs) center.getWorld().spawnEntity(
                                fangLoc, EntityType.EVOKER_FANGS);
                        fangs.setOwner(player); // Set owner so fangs don't damage the player

                        // Mark fangs as ours
                        fangs.getPersistentDataContainer().set(
                                new NamespacedKey(plugin, "owner"),
                                PersistentDataType.STRING,
                                player.getUniqueId().toString());

                        // Particle trail
                        center.getWorld().spawnParticle(Particle.CRIT_MAGIC, fangLoc, 10, 0.5, 0.5, 0.5, 0.1);
                    }
                }

                if (wave >= 4) { // 4 waves
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 20, 10); // New wave every 0.5 seconds
    }

    /**
     * Applies the effect once, at cast time, to every player in a 20-block box around the cast
     * point except the caster and trusted players. Amplifier 1 means level II, and 400 ticks is 20
     * seconds.
     */
    private void applyWeaknessToEnemies(Player player, Location center) {
        // Find and weaken nearby enemies
        Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(center, 20, 20, 20);

        for (Entity entity : nearbyEntities) {
            if (entity instanceof Player && !entity.equals(player)) {
                Player target = (Player) entity;
                if (plugin.isTrusted(target.getUniqueId())) continue;

                // Apply weakness II for 20 seconds
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 400, 1));

                // Sinister effect particles
                target.getWorld().spawnParticle(Particle.SPELL_WITCH,
                        target.getLocation().add(0, 1, 0),
                        20, 0.5, 1, 0.5, 0.1);

                target.playSound(target.getLocation(), Sound.ENTITY_WITCH_THROW, 0.7f, 1.2f);
            }
        }
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Play evoker spell sound
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.0f);

        // Summon evoker fangs in spiral pattern
        summonEvokerFangsSpiral(player);
    }

    private void summonEvokerFangsSpiral(Player player) {
        // Read once, so the spiral stays centred on where the ability was used.
        Location center = player.getLocation();

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Create spiral pattern of fangs
                for (int i = 0; i < 3; i++) { // 3 fangs per tick
                    // Three arms sit 120° apart, and the whole pattern turns 10° each tick. On
                    // tick 1 the arms point at 10°, 130° and 250°.
                    double angle = Math.toRadians(ticks * 10 + i * 120); // Spiral motion
                    // The radius grows linearly from just over 2 blocks. At tick 150 it is 2 + 6.5
                    // = 8.5, and at tick 300 it is 2 + 13 = 15.
                    double radius = 2 + (ticks * 13.0 / 300); // Expanding radius, 15 blocks at 15 seconds

                    if (radius <= 15) { // Expand to 15 block radius
                        double x = center.getX() + (radius * Math.cos(angle));
                        double z = center.getZ() + (radius * Math.sin(angle));

                        // Find ground level
                        Location fangLoc = new Location(center.getWorld(), x, center.getY(), z);
                        // Uses the same ground search as the fang rings: down through empty
                        // blocks, at most five below the centre, then up one.
                        while (fangLoc.getBlock().isEmpty() && fangLoc.getY() > center.getY() - 5) {
                            fangLoc.subtract(0, 1, 0);
                        }
                        fangLoc.add(0, 1, 0); // Place above ground

                        // Spawn evoker fangs
                        EvokerFangs fangs = (EvokerFangs) center.getWorld().spawnEntity(
                                fangLoc, EntityType.EVOKER_FANGS);
                        fangs.setOwner(player);

                        // Spiral trail particles
                        center.getWorld().spawnParticle(Particle.SPELL_WITCH, fangLoc, 5, 0.3, 0.3, 0.3, 0.1);
                    }
                }

                // 300 runs with three fangs each spawn up to 900 fangs in total.
                if (ticks >= 300) { // 15 seconds at 20 TPS
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }
}
