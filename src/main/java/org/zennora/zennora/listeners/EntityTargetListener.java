package org.zennora.zennora.listeners;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;

/**
 * Stops owned mobs from targeting their owner, trusted players, mobs of the same owner, and mobs
 * whose owner is trusted.
 */
public class EntityTargetListener implements Listener {
    private final XTokenSMP plugin;

    public EntityTargetListener(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs after LOW and NORMAL listeners, so this cancel decides over theirs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        Entity attacker = event.getEntity();
        LivingEntity target = event.getTarget();
        
        // Skip if no target
        if (target == null) {
            return;
        }
        
        // Check if the attacking entity is owned
        NamespacedKey ownerKey = new NamespacedKey(plugin, "owner");
        String attackerOwnerUUID = attacker.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (attackerOwnerUUID == null) {
            return; // Not owned by anyone
        }
        
        // A malformed owner tag on the attacker leaves the targeting untouched.
        try {
            UUID attackerOwner = UUID.fromString(attackerOwnerUUID);
            
            // Check if target is a player
            if (target instanceof Player) {
                Player targetPlayer = (Player) target;
                
                // Don't target the owner
                if (targetPlayer.getUniqueId().equals(attackerOwner)) {
                    event.setCancelled(true);
                    return;
                }
                
                // Don't target trusted players
                if (plugin.isTrusted(targetPlayer.getUniqueId())) {
                    event.setCancelled(true);
                    return;
                }
            }
            
            // Check if target entity is owned
            String targetOwnerUUID = target.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            // Players reach this check too, so a player carrying an owner tag is treated like an
            // owned mob.
            if (targetOwnerUUID == null) {
                return; // Target is not owned
            }
            
            // A malformed tag on the target skips only the owner checks, and the targeting goes
            // ahead.
            try {
                UUID targetOwner = UUID.fromString(targetOwnerUUID);
                
                // Don't target other entities of the same owner
                if (attackerOwner.equals(targetOwner)) {
                    event.setCancelled(true);
                    return;
                }
                
                // Don't target entities owned by trusted players
                if (plugin.isTrusted(targetOwner)) {
                    event.setCancelled(true);
                    return;
                }
            } catch (IllegalArgumentException e) {
                // Invalid UUID format in target
            }
        } catch (IllegalArgumentException e) {
            // Invalid UUID format
        }
    }
}
