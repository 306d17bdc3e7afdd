/*
 * Right-clicking with a revive card in the main hand cancels the interaction and opens the Revival
 * GUI. Clicking a player head inside that GUI passes the clicker and the head's owner to
 * RevivalGUI.revivePlayer. One RevivalGUI serves all players, so this listener must be built after
 * ReviveCardManager exists.
 */
package org.zennora.zennora.listeners;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.revive.RevivalGUI;

/**
 * Opens the Revival GUI with a revive card and handles its clicks
 */
public class ReviveCardListener implements Listener {

    private final XTokenSMP plugin;
    private final RevivalGUI revivalGUI;

    public ReviveCardListener(XTokenSMP plugin) {
        this.plugin = plugin;
        // Reads the ReviveCardManager at construction, so that manager must already be set on the
        // plugin.
        this.revivalGUI = new RevivalGUI(plugin, plugin.getReviveCardManager());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and physical actions, such as stepping on plates, are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        // Only the main hand is checked, so a card held in the off hand does not open the GUI.
        if (!plugin.getReviveCardManager().isReviveCard(player.getInventory().getItemInMainHand())) {
            return;
        }

        // Cancelled so the right-click does nothing else with the card or the block.
        event.setCancelled(true);
        revivalGUI.openRevivalGUI(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if this is the Revival GUI
        if (!event.getView().getTitle().contains("Revival System")) {
            // The Revival GUI is matched by title text, so any view whose title contains Revival
            // System is handled as one.
            return;
        }

        // Nothing can be taken out of it
        event.setCancelled(true);

        // Cancellation has already been applied, so clicks on empty slots or on non-head items are
        // blocked as well.
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() != Material.PLAYER_HEAD || !(event.getWhoClicked() instanceof Player)) {
            return;
        }

        SkullMeta skullMeta = (SkullMeta) clickedItem.getItemMeta();
        // A head with no owner names nobody to revive, so the click ends here.
        if (skullMeta == null || skullMeta.getOwningPlayer() == null) {
            return;
        }

        // The owner is an OfflinePlayer, so the player being revived does not need to be online.
        revivalGUI.revivePlayer((Player) event.getWhoClicked(), skullMeta.getOwningPlayer());
    }
}
