package org.zennora.zennora.listeners;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.gui.RecipeViewerGUI;
import org.zennora.zennora.gui.TokensGUI;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Handles all interactions with the Tokens GUI
 */
public class TokensGUIListener implements Listener {
    
    private final XTokenSMP plugin;
    
    public TokensGUIListener(XTokenSMP plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if this is a TokensGUI inventory
        InventoryHolder holder = event.getInventory().getHolder();
        // The GUI is recognised by its holder type, not by its title.
        if (!(holder instanceof TokensGUI)) {
            return;
        }
        
        // Cancel the event to prevent item movement
        event.setCancelled(true);
        
        // Get the player
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        
        // Get clicked slot (none for a click in the player's own inventory)
        int slot = event.getClickedInventory() == event.getInventory() ? event.getSlot() : -1;
        
        // Get token at slot from the GUI
        TokensGUI tokensGUI = (TokensGUI) holder;
        // Clicks in the player's own inventory pass -1, so bottom slot numbers are never matched
        // against GUI slots.
        MobToken token = tokensGUI.getTokenAtSlot(slot);
        
        // If token found, open the Recipe Viewer GUI
        if (token != null) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
            // The GUI closes before the config check, so the player sees the disabled message in
            // chat.
            player.closeInventory();
            
            // Check if crafting recipes are enabled
            if (!plugin.getConfigManager().isCraftingRecipesEnabled()) {
                player.sendMessage(ColorUtil.format(
                    "&c&lCrafting Recipes Disabled! &7Token crafting recipes are currently disabled in the config."));
                return;
            }
            
            // Open Recipe Viewer GUI for the selected token
            try {
                // Any failure while building or opening the viewer is caught. Only its message is
                // logged and the player is told to retry.
                RecipeViewerGUI recipeGUI = new RecipeViewerGUI(plugin, player, token);
                recipeGUI.open();
                player.sendMessage(ColorUtil.format(
                    "&a&lRecipe Viewer &7opened for &f" + token.getName() + "&7!"));
            } catch (Exception e) {
                player.sendMessage(ColorUtil.format(
                    "&c&lError: &7Could not open recipe viewer. Please try again."));
                plugin.getLogger().warning("Failed to open recipe GUI for player " + 
                    player.getName() + ": " + e.getMessage());
            }
        } else {
            // No token at this slot
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.3f, 0.8f);
        }
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Check if this is a TokensGUI inventory
        InventoryHolder holder = event.getInventory().getHolder();
        // Drags are cancelled as well, because cancelling clicks alone does not stop items being
        // dragged into the GUI.
        if (holder instanceof TokensGUI) {
            // Cancel all drag events
            event.setCancelled(true);
        }
    }
}
