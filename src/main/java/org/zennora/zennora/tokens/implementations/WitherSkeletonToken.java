package org.zennora.zennora.tokens.implementations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class WitherSkeletonToken extends MobToken {

    public WitherSkeletonToken(XTokenSMP plugin) {
        // The 15 and 20 after each ability description are the primary and secondary cooldowns in
        // seconds; CooldownManager reports these same values for the zombie token, which passes
        // identical ones.
        super(plugin, "wither_skeleton", "Wither Skeleton Token",
              "Wither Strike", "Gives enemies within 10 blocks Wither II for 5 seconds", 15,
              "Soul Fire", "Sets enemies within 10 blocks on fire and weakens them for 10 seconds", 20,
              1009, 18);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SKELETON_AMBIENT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 0.6f, 1.0f);

        // The particle spread of 3, 1, 3 roughly covers the 10-block area around the user.
        player.getWorld().spawnParticle(Particle.SMOKE_LARGE, player.getLocation().add(0, 1, 0), 40, 3, 1, 3, 0.05);

        // An empty result is fine: the loop does nothing, and the user still gets the effects and
        // the message.
        for (LivingEntity target : findEnemies(player, 10)) {
            // Wither II for 5 seconds
            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 100, 1));

            // The effects are spawned at the target's world, not the user's; findEnemies only
            // returns nearby entities, so the two are the same world.
            target.getWorld().spawnParticle(Particle.SMOKE_LARGE, target.getLocation().add(0, 1, 0), 20, 0.4, 0.8, 0.4, 0.02);
            target.getWorld().spawnParticle(Particle.SOUL, target.getLocation().add(0, 1, 0), 8, 0.4, 0.8, 0.4, 0.02);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WITHER_SKELETON_HURT, 0.7f, 0.8f);
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYou unleashed a &8Wither Strike&a!"));
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SKELETON_AMBIENT, 1.0f, 0.6f);
        player.playSound(player.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 1.0f, 1.0f);

        player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, player.getLocation().add(0, 1, 0), 60, 3, 1, 3, 0.05);

        for (LivingEntity target : findEnemies(player, 10)) {
            // Burn for 5 seconds and Weakness I for 10 seconds
            target.setFireTicks(100);
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 200, 0));

            target.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1, 0), 20, 0.4, 0.8, 0.4, 0.05);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_ON_FIRE, 0.7f, 1.0f);
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&aYou engulfed your enemies in &bSoul Fire&a!"));
    }

    // Living entities within the radius, except the user, the user's own summons and trusted players
    private List<LivingEntity> findEnemies(Player player, double radius) {
        // A new list is built on each call, so callers may iterate it while applying effects
        // without touching shared state.
        List<LivingEntity> enemies = new ArrayList<>();
        // getNearbyEntities searches a box, not a sphere. The distance test in the condition below
        // trims the corners: an entity at offset (8, 0, 8) is inside the box but about 11.3 blocks
        // away, so it is skipped.
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            // An entity without an "owner" tag yields null from the container, and
            // String.equals(null) is false, so untagged mobs stay targets. The trusted check
            // applies only to players, so a trusted player's summoned mob is still hit.
            if (entity instanceof LivingEntity target && !entity.equals(player)
                    && !player.getUniqueId().toString().equals(entity.getPersistentDataContainer().get(
                            new NamespacedKey(plugin, "owner"), PersistentDataType.STRING))
                    && !(entity instanceof Player && plugin.isTrusted(entity.getUniqueId()))
                    && entity.getLocation().distance(player.getLocation()) <= radius) {
                enemies.add(target);
            }
        }
        return enemies;
    }
}
