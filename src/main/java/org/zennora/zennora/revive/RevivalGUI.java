/*
 * Shows banned players as heads in a 27-slot menu and performs a revival for a chosen target.
 * openRevivalGUI reads the banned set from the life manager and pads empty slots with panes.
 * revivePlayer requires a revive card recognised by ReviveCardManager, revives the target, takes
 * one life from the reviver, consumes one card, and announces the result. Both entry points first
 * check that the life system is enabled and only send a message when it is not.
 */
package org.zennora.zennora.revive;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

public class RevivalGUI {
    private final XTokenSMP plugin;
    private final ReviveCardManager reviveCardManager;

    public RevivalGUI(XTokenSMP plugin, ReviveCardManager reviveCardManager) {
        this.plugin = plugin;
        this.reviveCardManager = reviveCardManager;
    }

    public void openRevivalGUI(Player player) {
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            player.sendMessage(ColorUtil.format("&c&lLife System Disabled! &7The life system is currently disabled in the config."));
            return;
        }
        
        // A null holder gives a plain three-row chest of 27 slots with this title.
        Inventory gui = Bukkit.createInventory(null, 27, ColorUtil.format("&#FF6B6B&lRevival System"));
        
        // Get all banned players from life manager
        Set<UUID> bannedPlayers = plugin.getLifeManager().getBannedPlayers();
        
        int slot = 0;
        // Heads follow the iteration order of the banned set; players past the 27th get no slot.
        for (UUID bannedUUID : bannedPlayers) {
            if (slot >= 27) break; // Don't overflow the GUI
            
            OfflinePlayer bannedPlayer = Bukkit.getOfflinePlayer(bannedUUID);
            ItemStack playerHead = createPlayerHead(bannedPlayer);
            gui.setItem(slot, playerHead);
            slot++;
        }
        
        // Fill remaining slots with filler items
        for (int i = slot; i < 27; i++) {
            ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta meta = filler.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(" ");
                filler.setItemMeta(meta);
            }
            gui.setItem(i, filler);
        }
        
        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
    }

    /**
     * Builds a head skinned for the given player, named in gold with a fallback when the name is
     * unknown. The lore lines already contain section-sign color codes and are set as they are,
     * not passed through ColorUtil.format.
     */
    private ItemStack createPlayerHead(OfflinePlayer player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta != null) {
            meta.setOwningPlayer(player);
            
            // Set display name
            String playerName = player.getName() != null ? player.getName() : "Unknown Player";
            meta.setDisplayName(ColorUtil.format("&#FFD700&l" + playerName));
            
            // Set lore
            meta.setLore(Arrays.asList(
                " ",
                "§x§F§F§5§5§5§5Status: §x§F§F§0§0§0§0Banned (0 Lives)",
                "§x§5§5§F§F§5§5Click to revive this player",
                "§x§F§F§A§A§0§0⚠ This will consume your Revive Card",
                " "
            ));
            
            head.setItemMeta(meta);
        }
        
        return head;
    }

    /**
     * Both checks, disabled system and then card presence, run before anything changes. After them
     * the target is revived, the reviver loses one life and one card is consumed, in that order.
     */
    public void revivePlayer(Player reviver, OfflinePlayer targetPlayer) {
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            reviver.sendMessage(ColorUtil.format("&c&lLife System Disabled! &7The life system is currently disabled in the config."));
            return;
        }
        
        // Check if player has Revive Card
        ItemStack reviveCard = null;
        int cardSlot = -1;
        
        // Scans the reviver's inventory slots by index and stops at the first revive card, keeping
        // its slot for removal.
        for (int i = 0; i < reviver.getInventory().getSize(); i++) {
            ItemStack item = reviver.getInventory().getItem(i);
            if (reviveCardManager.isReviveCard(item)) {
                reviveCard = item;
                cardSlot = i;
                break;
            }
        }
        
        if (reviveCard == null) {
            reviver.sendMessage(ColorUtil.format("&#FF0000&lERROR: &7You need a Revive Card to revive players!"));
            reviver.playSound(reviver.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        
        // Revive the player
        UUID targetUUID = targetPlayer.getUniqueId();
        plugin.getLifeManager().revivePlayer(targetUUID);
        
        // Reviving costs the reviver one life
        UUID reviverUUID = reviver.getUniqueId();
        plugin.getLifeManager().removePlayerLives(reviverUUID, 1);
        
        // Consume one Revive Card
        if (reviveCard.getAmount() > 1) {
            reviveCard.setAmount(reviveCard.getAmount() - 1);
        } else {
            reviver.getInventory().setItem(cardSlot, null);
        }
        
        // Close GUI
        reviver.closeInventory();
        
        // Play effects
        reviver.playSound(reviver.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        reviver.playSound(reviver.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.8f, 1.2f);
        
        // Get player names
        String targetName = targetPlayer.getName() != null ? targetPlayer.getName() : "Unknown Player";
        String reviverName = reviver.getName();
        
        // Broadcast to server
        String broadcastMessage = ColorUtil.format("&f" + targetName + " has been successfully revived by &f" + reviverName + "!");
        
        // Every online player, reviver and target included, gets the message and a quieter thunder
        // sound at their own location.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendMessage(broadcastMessage);
            onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 1.0f);
        }
        
        // Send private message to revived player if online
        if (targetPlayer.isOnline()) {
            // getPlayer can still return null, so the message is sent only with a live Player
            // object.
            Player targetOnline = targetPlayer.getPlayer();
            if (targetOnline != null) {
                targetOnline.sendMessage(ColorUtil.format("&#00FF00&l🎉 YOU HAVE BEEN REVIVED! &7You can now play again."));
                targetOnline.playSound(targetOnline.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            }
        }
        
        // Log the revival
        plugin.getLogger().info("Player " + targetName + " (UUID: " + targetUUID + ") was revived by " + reviver.getName());
    }
}
