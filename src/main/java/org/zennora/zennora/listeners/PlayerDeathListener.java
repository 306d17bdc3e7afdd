package org.zennora.zennora.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;

/**
 * Keeps tokens out of the drops on non-PvP deaths and gives them back after respawn. The pending
 * map is held only in memory.
 */
public class PlayerDeathListener implements Listener {

    private final XTokenSMP plugin;
    // Tokens kept from a death, returned when the player respawns
    private final Map<UUID, List<ItemStack>> protectedTokens = new HashMap<>();

    public PlayerDeathListener(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        // A PvP kill costs the victim a life
        if (player.getKiller() != null && plugin.getConfigManager().isLifeSystemEnabled()) {
            plugin.getLifeManager().handlePlayerKill(player.getKiller(), player);
        }
        
        // Check if death was not caused by a player
        if (isNaturalOrMobDeath(event)) {
            // Prevent token drops in this case
            preventTokenDrops(event);
        }
    }

    /**
     * Returns false only when a killer is set. The switch below returns true for every cause, so
     * the cause list never changes the result.
     */
    private boolean isNaturalOrMobDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        // Check if player has a killer
        if (player.getKiller() != null) {
            // Check if the killer is a player
            if (player.getKiller() instanceof Player) {
                // PvP death - don't prevent token drops
                return false;
            }
        }
        
        // Check last damage cause for natural deaths and mob deaths
        if (player.getLastDamageCause() != null) {
            switch (player.getLastDamageCause().getCause()) {
                case PROJECTILE:
                case ENTITY_ATTACK:
                case ENTITY_SWEEP_ATTACK:
                    // These could be player kills, check if it's not a player
                    if (player.getKiller() instanceof Player) {
                        return false; // PvP death
                    }
                    return true; // Mob death
                case FALL:
                case DROWNING:
                case LAVA:
                case FIRE:
                case FIRE_TICK:
                case SUFFOCATION:
                case STARVATION:
                case POISON:
                case WITHER:
                case VOID:
                case CONTACT:
                case HOT_FLOOR:
                case CRAMMING:
                case DRYOUT:
                case FREEZE:
                case SONIC_BOOM:
                    return true; // Natural deaths
                default:
                    return true; // Other natural causes
            }
        }
        
        return true; // If no damage cause found, assume natural
    }

    private void preventTokenDrops(PlayerDeathEvent event) {
        Player player = event.getEntity();
        List<ItemStack> droppedItems = event.getDrops();
        List<ItemStack> tokensToProtect = new ArrayList<>();
        
        // Find all tokens in the dropped items
        Iterator<ItemStack> iterator = droppedItems.iterator();
        while (iterator.hasNext()) {
            ItemStack item = iterator.next();
            if (isToken(item)) {
                // Token found - remove from drops and add to protection list
                tokensToProtect.add(item.clone());
                iterator.remove();
            }
        }
        
        // If we found tokens, ensure they get returned to player once they respawn
        if (!tokensToProtect.isEmpty()) {
            // An entry stays until the player's next respawn, even across a quit.
            protectedTokens.put(player.getUniqueId(), tokensToProtect);
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // The entry is removed before scheduling, so a second respawn cannot return the same
        // tokens twice.
        List<ItemStack> tokensToProtect = protectedTokens.remove(player.getUniqueId());
        if (tokensToProtect != null) {
            // Schedule token return
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    for (ItemStack token : tokensToProtect) {
                        // Try to add to inventory
                        if (player.getInventory().firstEmpty() != -1) {
                            player.getInventory().addItem(token);
                        } else {
                            // Inventory full - drop at player location
                            player.getWorld().dropItemNaturally(player.getLocation(), token);
                        }
                    }
                    
                    if (tokensToProtect.size() == 1) {
                        player.sendMessage(plugin.getConfigManager().getPrefix() + "§aYour token has been protected and returned to your inventory.");
                    } else {
                        player.sendMessage(plugin.getConfigManager().getPrefix() + "§aYour " + tokensToProtect.size() + " tokens have been protected and returned to your inventory.");
                    }
                }
            }, 20L); // 1 second delay
        }
    }
    
    /**
     * Only PAPER items with a token_id string under this plugin's namespace count as tokens.
     */
    private boolean isToken(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey tokenKey = new NamespacedKey(plugin, "token_id");
        
        return container.has(tokenKey, PersistentDataType.STRING);
    }
}
