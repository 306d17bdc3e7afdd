/*
 * Implements a witch-themed token. The primary ability heals the caster by up to 12 health and
 * adds Regeneration. It then grants two different random buffs from a fixed list of ten, sending a
 * chat message for each, and starts two three-second particle tasks that follow the caster. The
 * secondary ability draws an outward spiral of purple particles and, in the same call, damages and
 * debuffs every untrusted player within 10 blocks, naming the caster as damager; other mobs are
 * untouched. The Random field is shared by all calls on this instance.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class WitchToken extends MobToken {

    private final Random random = new Random();

    public WitchToken(XTokenSMP plugin) {
        super(plugin, "witch", "Witch Token", "Potion Brew",
                "Throws harmful potions at enemies", 15,
                "Magic Damage", "Deals magic damage in 10-block radius and applies debuff", 20, 1019, 15);
    }

    @Override
    public void activateAbility(Player player) {
        // Witch sound effect
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_DRINK, 0.8f, 1.2f);

        // Heal 6 hearts (12 health points)
        double currentHealth = player.getHealth();
        double maxHealth = player.getMaxHealth();
        // Health is capped at max health, so setHealth never gets a value above it; for example,
        // 15 of 20 health gives min(27, 20) = 20.
        double newHealth = Math.min(currentHealth + 12, maxHealth);
        player.setHealth(newHealth);

        // Apply regeneration effect
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 120, 1));

        // Apply 2 random buffs (30 seconds = 600 ticks)
        applyRandomBuffs(player, 2);

        // Create swirling potion effect around player
        createSwirlingPotionParticles(player);

        // Create sparkle bursts in different directions
        createSparkleBursts(player);
    }

    private void applyRandomBuffs(Player player, int count) {
        // The list is rebuilt on every call, so removals below affect only this activation.
        List<PotionEffectType> possibleEffects = new ArrayList<>();
        possibleEffects.add(PotionEffectType.SPEED);
        possibleEffects.add(PotionEffectType.INCREASE_DAMAGE);
        possibleEffects.add(PotionEffectType.DAMAGE_RESISTANCE);
        possibleEffects.add(PotionEffectType.FIRE_RESISTANCE);
        possibleEffects.add(PotionEffectType.JUMP);
        possibleEffects.add(PotionEffectType.WATER_BREATHING);
        possibleEffects.add(PotionEffectType.INVISIBILITY);
        possibleEffects.add(PotionEffectType.NIGHT_VISION);
        possibleEffects.add(PotionEffectType.ABSORPTION);
        possibleEffects.add(PotionEffectType.LUCK);

        for (int i = 0; i < count; i++) {
            // Each pick is uniform over what is left and is then removed, so all count buffs
            // differ; count must be at most ten, since nextInt(0) throws once the list is empty.
            PotionEffectType effectType = possibleEffects.get(random.nextInt(possibleEffects.size()));
            possibleEffects.remove(effectType); // Don't repeat same effect

            // Apply 30 seconds (600 ticks) of the effect
            player.addPotionEffect(new PotionEffect(effectType, 600, 0));

            // Notify player
            player.sendMessage(ColorUtil.format(plugin.getConfigManager()
                    .getPrefix() + "&aYou've been blessed with &d" + formatEffectName(effectType.getName()) + "&a!"));
        }
    }

    private String formatEffectName(String name) {
        // This turns a constant-style name into title case; for example, FIRE_RESISTANCE becomes
        // fire_resistance, splits into fire and resistance, and yields Fire Resistance, while
        // empty parts from doubled underscores are skipped and trim drops the trailing space.
        String[] parts = name.toLowerCase().split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                result.append(part.substring(0, 1).toUpperCase())
                        .append(part.substring(1)).append(" ");
            }
        }
        return result.toString().trim();
    }

    private void createSwirlingPotionParticles(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            double angleOffset = 0;

            @Override
            public void run() {
                ticks++;
                // Adding pi/8 per tick turns the pattern a full circle every 16 ticks.
                angleOffset += Math.PI / 8; // Rotate a bit each tick

                // Create multiple particle rings at different radii
                for (int ring = 0; ring < 3; ring++) {
                    // Three rings at radii 1.2, 1.5 and 1.8 have eight points each, giving 24 dust
                    // particles per tick around the player's current position.
                    double radius = 1.2 + (ring * 0.3);
                    int particles = 8;

                    for (int i = 0; i < particles; i++) {
                        double angle = angleOffset + (2 * Math.PI * i) / particles;
                        double x = radius * Math.cos(angle);
                        double z = radius * Math.sin(angle);
                        // Height bobs between 0 and 1 above the feet, shifted by both angle and
                        // tick count, so points rise and fall as the rings turn.
                        double y = 0.5 + Math.sin(angle + (ticks * 0.2)) * 0.5;

                        Location particleLoc = player.getLocation().add(x, y, z);

                        // Use different colors for each ring
                        Color color;
                        // The ring index picks the color, and ring 2 falls to the default.
                        switch (ring) {
                            case 0: color = Color.fromRGB(255, 0, 255); break; // Magenta
                            case 1: color = Color.fromRGB(0, 255, 0); break; // Green
                            default: color = Color.fromRGB(0, 0, 255); break; // Blue
                        }

                        player.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                                1, 0, 0, 0, 0, new Particle.DustOptions(color, 1.0f));
                    }
                }

                // Create bubbling effect
                if (ticks % 10 == 0) {
                    // The drink sound plays at ticks 10, 20, 30, 40, 50 and 60, six times, and on
                    // tick 60 the task then cancels.
                    player.playSound(player.getLocation(), Sound.ENTITY_WITCH_DRINK, 0.3f, 1.5f);
                }

                if (ticks >= 60) { // 3 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void createSparkleBursts(Player player) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;

                // Bursts fire on ticks 10 through 60, six in all, each reading the player's
                // current location.
                if (ticks % 10 == 0) { // Every half second
                    // Create sparkle burst in random directions
                    for (int i = 0; i < 30; i++) {
                        double radius = 1.5;
                        double angleHorizontal = Math.random() * 2 * Math.PI;
                        double angleVertical = Math.random() * Math.PI;

                        // These are spherical coordinates: a random horizontal angle and a polar
                        // angle from 0 to pi place each point on a 1.5-block sphere centered one
                        // block above the feet.
                        double x = radius * Math.cos(angleHorizontal) * Math.sin(angleVertical);
                        double y = radius * Math.cos(angleVertical);
                        double z = radius * Math.sin(angleHorizontal) * Math.sin(angleVertical);

                        Location particleLoc = player.getLocation().add(x, y + 1, z);

                        // Use sparkle particles
                        player.getWorld().spawnParticle(Particle.ENCHANTMENT_TABLE,
                                particleLoc, 1, 0, 0, 0, 0.2);
                    }

                    // Play sparkle sound
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP,
                            0.3f, 1.5f);
                }

                if (ticks >= 60) { // 3 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Magic damage wave
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_HURT, 0.8f, 1.2f);

        dealMagicDamage(player);
    }

    private void dealMagicDamage(Player player) {
        // playerLoc is read once, so every spiral particle and the closing explosion sound use the
        // position at cast time.
        Location playerLoc = player.getLocation();

        // Create magic damage visual effect
        for (int i = 0; i < 80; i++) {
            // The angle makes one full turn over the 80 points while the radius grows from 2
            // toward 10, tracing a spiral; for example, i = 40 gives angle pi and radius 6, so x =
            // -6 and z = 0.
            double angle = (i / 80.0) * 2 * Math.PI;
            double radius = 2.0 + (i / 80.0) * 8.0;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = 0.5 + Math.random() * 2.0;

            Location particleLoc = playerLoc.clone().add(x, y, z);

            // Purple magic particles
            playerLoc.getWorld().spawnParticle(Particle.REDSTONE, particleLoc,
                    1, 0.1, 0.1, 0.1, 0, new Particle.DustOptions(Color.fromRGB(128, 0, 128), 1.0f));

            // Additional magic particles
            playerLoc.getWorld().spawnParticle(Particle.SPELL_WITCH, particleLoc,
                    1, 0.1, 0.1, 0.1, 0.05);
        }

        // Deal damage to players within 10 blocks
        for (Entity entity : player.getNearbyEntities(10, 10, 10)) {
            // Only players are affected, and the caster is not in getNearbyEntities; the box
            // reaches 10 blocks each way, so its corners extend past a 10-block sphere.
            if (entity instanceof Player) {
                Player target = (Player) entity;

                // Skip trusted players
                if (plugin.isTrusted(target.getUniqueId())) {
                    continue; // Don't damage trusted players
                }

                // Deal 8 damage (4 hearts) with the player as damager
                target.damage(8.0, player);

                // Apply additional debuffs
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 160, 1));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 160, 1));
                // Nausea lasts 100 ticks, shorter than the 160 ticks of Weakness II and Slowness
                // II above.
                target.addPotionEffect(new PotionEffect(PotionEffectType.CONFUSION, 100, 0));

                // Visual effect on hit
                for (int i = 0; i < 20; i++) {
                    double offsetX = (Math.random() - 0.5) * 2.0;
                    double offsetY = Math.random() * 2.0;
                    double offsetZ = (Math.random() - 0.5) * 2.0;

                    // Twenty sparkles are scattered in a box 2 blocks wide, from the feet up to 2
                    // blocks, around each hit player.
                    Location particleLoc = target.getLocation().clone().add(offsetX, offsetY, offsetZ);

                    // Magic sparkles
                    target.getWorld().spawnParticle(Particle.SPELL_WITCH, particleLoc,
                            1, 0.1, 0.1, 0.1, 0.05);
                }

                // Player.playSound sends this sound only to the hit player, not to others nearby.
                target.playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH,
                        0.8f, 1.0f);
            }
        }

        // Explosion sound at the player's location
        playerLoc.getWorld().playSound(playerLoc, Sound.ENTITY_GENERIC_EXPLODE,
                1.0f, 1.5f);
    }
}
