/*
 * Creates, recognises, hands out and consumes Life items: paper tagged in its persistent data
 * under a plugin key, each worth one life. Recognition rests only on that tag, not on the name or
 * lore, so a renamed Life item still counts. Giving splits large amounts into stacks and drops
 * what does not fit; consuming takes one from the given hand and adds a life through LifeManager.
 */
package org.zennora.zennora.life;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

public class LifeItemManager {
    private final XTokenSMP plugin;
    /**
     * The key is namespaced to this plugin as life_item, so other plugins' tags cannot collide
     * with it.
     */
    private final NamespacedKey lifeKey;

    public LifeItemManager(XTokenSMP plugin) {
        this.plugin = plugin;
        this.lifeKey = new NamespacedKey(plugin, "life_item");
    }

    private ItemStack createLifeItem() {
        ItemStack lifeItem = new ItemStack(Material.PAPER);
        ItemMeta meta = lifeItem.getItemMeta();

        meta.setDisplayName(ColorUtil.format("&b&lLife &c❤"));
        // The enchantment, with its listing hidden, only gives the item a glint. The true flag
        // lets the level ignore the enchantment's normal restrictions.
        meta.addEnchant(Enchantment.LUCK, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.setLore(Arrays.asList(
            " ",
            "§x§5§5§F§F§5§5Right-click to gain 1 Life",
            " "
        ));

        // Marks the item as a Life item, as tokens carry token_id
        meta.getPersistentDataContainer().set(lifeKey, PersistentDataType.BYTE, (byte) 1);

        lifeItem.setItemMeta(meta);
        return lifeItem;
    }

    public boolean isLifeItem(ItemStack item) {
        // False for null items and for items without meta, before the tag is read.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(lifeKey, PersistentDataType.BYTE);
    }

    // Whatever does not fit is dropped at the player's feet, so no life is lost
    public boolean giveLifeItems(Player player, int amount) {
        // For example, 130 lives become stacks of 64, 64 and 2. Whatever addItem cannot place
        // comes back in its result map and is dropped.
        boolean dropped = false;
        while (amount > 0) {
            ItemStack stack = createLifeItem();
            stack.setAmount(Math.min(amount, 64));
            amount -= stack.getAmount();
            for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                dropped = true;
            }
        }
        if (dropped) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&e&lInventory Full! &7Lives dropped at your feet."));
        }
        // Returns true whether or not anything was dropped.
        return true;
    }

    public void dropLifeItemAtLocation(Location location) {
        // Drops a single Life item with the natural random scatter.
        location.getWorld().dropItemNaturally(location, createLifeItem());
    }

    /**
     * Expects item to be the stack held in the hand that mainHand names. When its count reaches
     * zero, that hand is set to null, which leaves it empty.
     */
    public void consumeLifeItemFromHand(Player player, ItemStack item, boolean mainHand) {
        item.setAmount(item.getAmount() - 1);
        ItemStack remaining = item.getAmount() > 0 ? item : null;
        if (mainHand) {
            player.getInventory().setItemInMainHand(remaining);
        } else {
            player.getInventory().setItemInOffHand(remaining);
        }

        // The life is added after the item is taken, and the total in the message is read
        // afterwards, so it includes the new life.
        plugin.getLifeManager().addLife(player.getUniqueId(), 1);
        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&a&l+ 1 Life! &7Total: &f" + plugin.getLifeManager().getPlayerLives(player.getUniqueId())));
    }
}
