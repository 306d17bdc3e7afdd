package org.zennora.zennora.listeners;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.implementations.EndermanToken;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Handles player selection GUI for Enderman token teleportation
 */
public class PlayerTeleportGUIListener implements Listener {

    private final XTokenSMP plugin;

    public PlayerTeleportGUIListener(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Any inventory whose title contains "Select Player" is matched, and every click in it is
     * cancelled.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if this is a player selection inventory
        if (!event.getView().getTitle().contains("Select Player")) {
            return;
        }
        
        // Prevent clicking in the inventory
        event.setCancelled(true);
        
        // Handle clicking on a player head
        ItemStack clickedItem = event.getCurrentItem();
        // Clicks on empty or non-head slots are still cancelled, but do nothing.
        if (clickedItem == null || clickedItem.getType() != Material.PLAYER_HEAD) {
            return;
        }
        
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player user = (Player) event.getWhoClicked();
        
        // Get the target player from the skull
        SkullMeta skullMeta = (SkullMeta) clickedItem.getItemMeta();
        if (skullMeta == null || skullMeta.getOwningPlayer() == null) {
            return;
        }
        
        // The lookup uses the skull owner's UUID and returns null when that player is offline.
        Player targetPlayer = Bukkit.getPlayer(skullMeta.getOwningPlayer().getUniqueId());
        
        // Validate target player is still online
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            user.sendMessage(ColorUtil.format("&5&lShadow Teleport &cTarget player is no longer online!"));
            user.closeInventory();
            return;
        }

        // Check if user has a pending teleport
        if (EndermanToken.hasPendingTeleport(user)) {
            // Only one pending teleport is allowed per user at a time.
            user.sendMessage(ColorUtil.format("&5&lShadow Teleport &cYou already have a pending teleportation!"));
            user.closeInventory();
            return;
        }
        
        // Close inventory and start countdown
        user.closeInventory();
        // The inventory is closed before the countdown starts, so the menu is gone while the
        // countdown runs.
        EndermanToken.startTeleportCountdown(user, targetPlayer, plugin);
    }
}
