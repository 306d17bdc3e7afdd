/*
 * Recognises the recipe viewer by its inventory holder type and cancels every click and drag
 * there.
 */
package org.zennora.zennora.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.zennora.zennora.gui.RecipeViewerGUI;

/**
 * Nothing can be taken out of, or put into, the Recipe Viewer
 */
public class RecipeViewerGUIListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof RecipeViewerGUI) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags fire their own event rather than a click, so they need a separate cancel to stop
        // items from being spread into the viewer.
        if (event.getInventory().getHolder() instanceof RecipeViewerGUI) {
            event.setCancelled(true);
        }
    }
}
