package org.zennora.zennora.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Turns a right-click with a life item into consuming it, and blocks the item's normal use.
 */
public class LifeItemListener implements Listener {

    private final XTokenSMP plugin;

    public LifeItemListener(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs even when the interaction is already cancelled, because ignoreCancelled is not set.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Check if Life System is enabled
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        
        // Only handle right-click actions
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        
        // Check if LifeManager and LifeItemManager are available
        if (plugin.getLifeManager() == null || plugin.getLifeManager().getLifeItemManager() == null) {
            return;
        }
        
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();
        
        boolean mainHandIsLifeItem = plugin.getLifeManager().getLifeItemManager().isLifeItem(mainHand);
        boolean offHandIsLifeItem = plugin.getLifeManager().getLifeItemManager().isLifeItem(offHand);
        
        // If neither hand has a life item, ignore
        if (!mainHandIsLifeItem && !offHandIsLifeItem) {
            return;
        }
        
        // If both hands have life items, prevent usage
        if (mainHandIsLifeItem && offHandIsLifeItem) {
            // The click is cancelled, so neither item is used.
            player.sendMessage(ColorUtil.format("&cCannot use life items when holding them in both hands!"));
            event.setCancelled(true);
            return;
        }
        
        // Determine which hand is being used based on the event's hand property
        boolean usingMainHand = false;
        boolean usingOffHand = false;
        
        // Use the getHand() method to determine which hand triggered the event
        if (event.getHand() != null) {
            // One right-click can fire once per hand. Checking the hand makes each event consume
            // only the item in its own hand.
            switch (event.getHand()) {
                case HAND:
                    // If this hand holds no life item, the event passes through untouched, even
                    // when the other hand holds one.
                    usingMainHand = mainHandIsLifeItem;
                    break;
                case OFF_HAND:
                    usingOffHand = offHandIsLifeItem;
                    break;
            }
        } else {
            // Fallback: if getHand() returns null, prioritize main hand
            usingMainHand = mainHandIsLifeItem;
            // With no hand given, only one item is used: the main hand wins, and the off hand is
            // used only if the main hand has none.
            usingOffHand = !mainHandIsLifeItem && offHandIsLifeItem;
        }
        
        // Only proceed if we're using a hand with a life item
        if (!usingMainHand && !usingOffHand) {
            return;
        }
        
        // Cancel the event to prevent the item from being used normally
        event.setCancelled(true);
        
        // Handle life item usage based on which hand is used
        if (usingMainHand) {
            // Use from main hand
            plugin.getLifeManager().getLifeItemManager().consumeLifeItemFromHand(player, mainHand, true);
        } else if (usingOffHand) {
            // Use from off hand
            plugin.getLifeManager().getLifeItemManager().consumeLifeItemFromHand(player, offHand, false);
        }
    }
}
