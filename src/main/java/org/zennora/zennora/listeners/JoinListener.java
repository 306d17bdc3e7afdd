package org.zennora.zennora.listeners;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;

/**
 * Starts the life display on join and plays the join animation once per player, tracked by a byte
 * flag on the player.
 */
public class JoinListener implements Listener {

    private final XTokenSMP plugin;
    private final NamespacedKey joinedKey;

    public JoinListener(XTokenSMP plugin) {
        this.plugin = plugin;
        this.joinedKey = new NamespacedKey(plugin, "first_join_completed");
    }

    /**
     * The flag is only written inside the delayed task, so a rejoin before that task runs
     * schedules the animation again.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Initialize life system for player
        if (plugin.getConfigManager().isLifeSystemEnabled()) {
            plugin.getLifeManager().initializePlayer(player);
            
            // Start action bar display
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getLifeManager().startActionBarDisplay(player);
            }, 20L); // 1 second delay
        }
        
        // Check if first join features are enabled
        if (!plugin.getConfigManager().getBoolean("first-join.enabled", true)) {
            // Skips the animation only; the life system setup above has already run.
            return;
        }
        
        // Get player's persistent data
        PersistentDataContainer container = player.getPersistentDataContainer();
        
        // Check if first join has been completed
        if (!container.has(joinedKey, PersistentDataType.BYTE)) {
            // Schedule animation to run 2 seconds after join
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Trigger join animation
                plugin.getServer().dispatchCommand(player, "token joinanimation");
                
                // Mark as joined
                container.set(joinedKey, PersistentDataType.BYTE, (byte) 1);
            }, 40L); // 2 seconds delay
        }
    }
    
    /**
     * Life data is saved on every quit while the life system is enabled.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Stop action bar display and save life data
        if (plugin.getConfigManager().isLifeSystemEnabled()) {
            plugin.getActionBarManager().stopLifeDisplay(player);
            plugin.getLifeManager().saveLifeData();
        }
    }
}
