/*
 * Releases per-player admin token state when a player disconnects, by passing the quitting
 * player's UUID to the plugin's admin token manager.
 */
package org.zennora.zennora.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.zennora.zennora.XTokenSMP;

public class AdminTokenListener implements Listener {

    /**
     * Kept so each quit event can look up the plugin's admin token manager when it fires.
     */
    private final XTokenSMP plugin;

    public AdminTokenListener(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Clean up admin token data when player leaves
        plugin.getAdminTokenManager().cleanupPlayer(player.getUniqueId());
    }
}
