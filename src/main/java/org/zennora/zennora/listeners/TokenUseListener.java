/*
 * Lets a sneaking player fire a token's primary ability with a right click and its secondary
 * ability with a left click. A token is a paper item whose persistent data holds a string id under
 * this listener's key, and the token manager turns that id into a MobToken. Both handlers read the
 * same key. In an inventory titled "Token Selection" every click is cancelled, and a click on a
 * token prints its details. Elsewhere, clicks on a token are cancelled only in workbench and anvil
 * inventories.
 */
package org.zennora.zennora.listeners;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class TokenUseListener implements Listener {
    private final XTokenSMP plugin;
    /**
     * An item counts as a token only if it carries a string under this key, which is namespaced to
     * the plugin with the name "token_id".
     */
    private final NamespacedKey tokenKey;

    public TokenUseListener(XTokenSMP plugin) {
        this.plugin = plugin;
        this.tokenKey = new NamespacedKey(plugin, "token_id");
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        boolean isRightClick = event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        boolean isLeftClick = event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK;

        // Both conditions must hold: the action has to be a click in the air or on a block, and
        // the player has to be sneaking.
        if (!isRightClick && !isLeftClick) return;
        if (!player.isSneaking()) return;

        if (item == null || item.getType() != Material.PAPER) {
            return;
        }

        // Check if it's a token
        if (!item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        if (container == null) return;
        if (!container.has(tokenKey, PersistentDataType.STRING)) {
            return;
        }

        String tokenId = container.get(tokenKey, PersistentDataType.STRING);
        // If the token manager returns null for the id, the event is left uncancelled and the
        // click keeps its normal effect.
        MobToken token = plugin.getTokenManager().getToken(tokenId);

        if (token == null) {
            return;
        }

        // Check if token is disabled in current world
        String worldName = player.getWorld().getName();
        // The event is cancelled before the message is sent. If the whole world is disabled, the
        // player sees the world message; otherwise the token itself is disabled in this world.
        if (!plugin.getConfigManager().canUseToken(tokenId, worldName)) {
            event.setCancelled(true);
            if (plugin.getConfigManager().isWorldDisabled(worldName)) {
                player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + 
                    plugin.getConfigManager().getMessage("token-disabled-world")));
            } else {
                player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + 
                    plugin.getConfigManager().getMessage("token-disabled")));
            }
            return;
        }

        // The click is cancelled even when a cooldown check below stops the ability, so a token
        // held in hand never does a normal paper interaction.
        event.setCancelled(true);

        if (isRightClick) {
            // When the player has cooldowns toggled, the check and the setting of the cooldown are
            // both skipped, so the ability fires on every click. For tokens whose
            // shouldApplyImmediateCooldown returns false, this handler never starts the cooldown.
            if (!plugin.hasCooldownToggled(player.getUniqueId()) && plugin.getCooldownManager().isOnCooldown(player, token)) {
                return;
            }
            token.activateAbility(player);
            if (!plugin.hasCooldownToggled(player.getUniqueId()) && token.shouldApplyImmediateCooldown()) {
                plugin.getCooldownManager().setCooldown(player, token);
            }
        } else if (isLeftClick) {
            // The same rule applies here, but with the secondary cooldown, which is checked and
            // set through separate manager calls from the primary one.
            if (!plugin.hasCooldownToggled(player.getUniqueId()) && plugin.getCooldownManager().isOnSecondaryCooldown(player, token)) {
                return;
            }
            token.activateSecondaryAbility(player);
            if (!plugin.hasCooldownToggled(player.getUniqueId()) && token.shouldApplyImmediateCooldown()) {
                plugin.getCooldownManager().setSecondaryCooldown(player, token);
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The menu is recognised only by its exact formatted title. Every click in it is
        // cancelled, including clicks on empty slots or non-token items.
        if (event.getView().getTitle().equals(ColorUtil.format("&7Token Selection"))) {
            event.setCancelled(true);
            ItemStack item = event.getCurrentItem();
            if (item == null || !(event.getWhoClicked() instanceof Player)) return;

            Player player = (Player) event.getWhoClicked();

            if (item.getType() == Material.PAPER && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                PersistentDataContainer container = meta.getPersistentDataContainer();

                if (container.has(tokenKey, PersistentDataType.STRING)) {
                    String tokenId = container.get(tokenKey, PersistentDataType.STRING);
                    MobToken token = plugin.getTokenManager().getToken(tokenId);

                    if (token != null) {
                        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&6" + token.getName()));
                        player.sendMessage("");
                        player.sendMessage("§x§F§F§5§5§5§5" + token.getHeartValue() + " ❤");
                        player.sendMessage("");
                        player.sendMessage("§x§5§5§F§F§5§5Ability: §x§F§F§F§F§F§F" + token.getAbilityName());
                        player.sendMessage("§x§5§5§F§F§F§FCooldown: §x§F§F§F§F§F§F" + token.getCooldown() + " seconds");
                        player.sendMessage("");
                        player.sendMessage("§x§F§F§F§F§5§5Shift + Right Click");
                    }
                }
            }
        } else {
            // Outside the selection menu, only clicks on token items are looked at; all other
            // clicks pass through unchanged.
            ItemStack item = event.getCurrentItem();
            if (item != null && item.getType() == Material.PAPER && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                PersistentDataContainer container = meta.getPersistentDataContainer();
                if (container.has(tokenKey, PersistentDataType.STRING)) {
                    // Block tokens in crafting and anvil
                    if (event.getInventory().getType() == InventoryType.WORKBENCH ||
                        event.getInventory().getType() == InventoryType.ANVIL) {
                        // Only workbench and anvil inventories are blocked, so tokens can still be
                        // moved in chests and other inventory types.
                        event.setCancelled(true);
                    }
                }
            }
        }
    }
}
