/*
 * Defines the admin token, a MobToken with zero cooldowns, model data 1029 and 100 as its fallback
 * heart value. Its two abilities only send a chat line and play a thunder sound. Its item starts
 * from the base item, which keeps the display name, hidden flags and token_id tag, and then
 * replaces the whole lore with fixed text.
 */
package org.zennora.zennora.tokens;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

public class AdminToken extends MobToken {

    public AdminToken(XTokenSMP plugin) {
        super(plugin, "admin", "Admin Token", "Administrative Access",
                "Grants temporary operator permissions", 0,
                "Admin Powers", "Enhanced administrative capabilities", 0, 1029, 100);
    }

    /**
     * Only feedback happens here: one formatted message and a thunder sound at the player's
     * location, at volume 0.8 and pitch 1.2.
     */
    @Override
    public void activateAbility(Player player) {
        player.sendMessage(ColorUtil.format("&#FF0000&l⚡ ADMIN TOKEN: &7Administrative privileges active while held!"));
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.2f);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.sendMessage(ColorUtil.format("&#FF0000&l⚡ ADMIN TOKEN: &7Enhanced administrative mode activated!"));
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.2f);
    }

    @Override
    public ItemStack createTokenItem() {
        // The base item already carries the name, flags and persistent token_id tag, and only its
        // lore is overwritten below, so the base's config-driven heart and cooldown lines are
        // dropped.
        ItemStack token = super.createTokenItem();
        token.setType(Material.PAPER);

        ItemMeta meta = token.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(customModelData);

            List<String> lore = new ArrayList<>();
            lore.add(" ");
            lore.add("§x§F§F§5§5§5§5❤ 100 Hearts");
            lore.add(" ");
            lore.add("§x§5§5§F§F§5§5⚡ Grants temporary operator permissions");
            lore.add("§x§5§5§F§F§F§FNo Cooldown");
            lore.add(" ");
            lore.add("§x§F§F§F§F§5§5Passive Effect (Hold in Inventory)");
            lore.add(" ");
            lore.add("§x§F§F§0§0§0§0⚠ ADMIN ONLY - Use Responsibly");

            meta.setLore(lore);
            token.setItemMeta(meta);
        }

        return token;
    }
}
