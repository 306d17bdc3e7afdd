/*
 * Creates the revive card item and recognises it later; isReviveCard checks the same material,
 * model data 1028 and name text that createReviveCard sets, so the two must change together.
 */
package org.zennora.zennora.revive;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

public class ReviveCardManager {
    private final XTokenSMP plugin;

    public ReviveCardManager(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    public ItemStack createReviveCard() {
        ItemStack reviveCard = new ItemStack(Material.PAPER);
        ItemMeta meta = reviveCard.getItemMeta();
        
        if (meta != null) {
            // Set display name
            meta.setDisplayName(ColorUtil.format("&#FF6B6B&lRevive Card"));
            
            // Add custom model data
            meta.setCustomModelData(1028);
            
            // Add enchantment glow effect
            meta.addEnchant(Enchantment.LUCK, 1, true);
            // The true argument lets the level bypass the enchantment's normal limit, and
            // HIDE_ENCHANTS keeps it out of the tooltip.
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            
            // Set lore
            List<String> lore = Arrays.asList(
                " ",
                "§x§5§5§F§F§5§5Right-click to open Revival GUI",
                "§x§F§F§F§F§5§5Select a banned player to revive",
                "§x§F§F§A§A§0§0⚠ Card consumed only when revival occurs",
                " ",
                "§8Custom Model Data: 1028"
            );
            meta.setLore(lore);
            
            reviveCard.setItemMeta(meta);
        }
        
        return reviveCard;
    }

    /**
     * Returns false for null, non-paper items, or items without model data before reading values.
     * The name test uses contains, so any paper with model data 1028 and a name holding Revive
     * Card passes, whatever surrounds that text.
     */
    public boolean isReviveCard(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER) return false;
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasCustomModelData()) return false;
        
        return meta.getCustomModelData() == 1028 && 
               meta.hasDisplayName() && 
               meta.getDisplayName().contains("Revive Card");
    }
}
