/*
 * Builds a read-only 27-slot inventory that lays a token's recipe out as a 3x3 grid, with the
 * token item as the result. The viewer object itself is the inventory's holder, which is how
 * RecipeViewerGUIListener recognises it and cancels all interaction. The grid comes from
 * TokenRecipeManager's centre item for the token. With no manager or no recipe, a barrier marks
 * the centre instead.
 */
package org.zennora.zennora.gui;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Shows a token's crafting recipe; RecipeViewerGUIListener cancels every click in it
 */
public class RecipeViewerGUI implements InventoryHolder {

    // 3x3 grid on the left of a 27-slot inventory, result on the right
    private static final int[] CORNER_SLOTS = {1, 3, 19, 21};
    /**
     * With rows of 9 slots, the grid fills columns 1 to 3 of rows 0 to 2. Corners are slots 1, 3,
     * 19 and 21, sides are 2, 10, 12 and 20, and 11 is the middle. Result slot 15 is row 1, column
     * 6.
     */
    private static final int[] SIDE_SLOTS = {2, 10, 12, 20};
    private static final int CENTER_SLOT = 11;
    private static final int RESULT_SLOT = 15;

    private final Player player;
    private final Inventory gui;

    public RecipeViewerGUI(XTokenSMP plugin, Player player, MobToken token) {
        this.player = player;
        // Passing this as the holder lets listeners identify the viewer by its holder type instead
        // of by its title.
        this.gui = Bukkit.createInventory(this, 27, ColorUtil.format("&6&l" + token.getName() + " &7Recipe"));

        // Glass panes fill every slot first, and the grid and result items then overwrite their
        // own slots.
        ItemStack filler = createNamedItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, filler);
        }

        // Centre item and amount as TokenRecipeManager registers them
        ItemStack centerItem = plugin.getTokenRecipeManager() != null
                ? plugin.getTokenRecipeManager().getCenterItem(token.getId()) : null;
        if (centerItem != null) {
            for (int slot : CORNER_SLOTS) {
                // Stack sizes show the amounts per slot: 1 netherite ingot on each corner and 8
                // diamond blocks on each side.
                gui.setItem(slot, new ItemStack(Material.NETHERITE_INGOT, 1));
            }
            for (int slot : SIDE_SLOTS) {
                gui.setItem(slot, new ItemStack(Material.DIAMOND_BLOCK, 8));
            }
            // Cloned so that whatever happens to the displayed stack cannot change the item that
            // was returned.
            gui.setItem(CENTER_SLOT, centerItem.clone());
        } else {
            gui.setItem(CENTER_SLOT, createNamedItem(Material.BARRIER, "&c&lNo Recipe"));
        }

        gui.setItem(RESULT_SLOT, token.createTokenItem());
    }

    private ItemStack createNamedItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ColorUtil.format(name));
        item.setItemMeta(meta);
        return item;
    }

    public void open() {
        player.openInventory(gui);
    }

    @Override
    public Inventory getInventory() {
        return gui;
    }
}
