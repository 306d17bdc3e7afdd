/*
 * Collects every online player except the opener. If there is nobody else, it tells the opener so;
 * otherwise it opens a chest inventory with one named head per player, in the order the server
 * lists them.
 */
package org.zennora.zennora.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Player selection for the Enderman token's Shadow Teleport; PlayerTeleportGUIListener handles clicks
 */
public class PlayerTeleportGUI {
    /**
     * The opener, who is left out of the target list and sees the inventory.
     */
    private final Player player;

    public PlayerTeleportGUI(XTokenSMP plugin, Player player) {
        this.player = player;
    }

    public void openGUI() {
        List<Player> targets = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(player)) {
                targets.add(online);
            }
        }

        if (targets.isEmpty()) {
            player.sendMessage(ColorUtil.format("&5&lShadow Teleport &cNo other players are online!"));
            return;
        }

        // One row per 9 players, at most 6 rows
        int size = Math.min(54, (targets.size() + 8) / 9 * 9);
        // The size rounds up to whole rows of 9: 10 targets give (10+8)/9*9 = 18 slots and 1
        // target gives 9. The 54 cap means that with more than 54 other players, only the first 54
        // get heads.
        Inventory gui = Bukkit.createInventory(null, size, ColorUtil.format("&5&lShadow Teleport &7- Select Player"));

        // Both bounds are needed: size can be above the target count (18 slots for 10 players),
        // and targets can outnumber slots once the cap applies.
        for (int i = 0; i < size && i < targets.size(); i++) {
            Player target = targets.get(i);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // Setting the owner makes the head show that player's skin and ties the head to the
            // player. The display name repeats that player's name.
            meta.setOwningPlayer(target);
            meta.setDisplayName(ColorUtil.format("&a" + target.getName()));
            meta.setLore(Arrays.asList(ColorUtil.format("&7Click to teleport to this player")));
            head.setItemMeta(meta);
            gui.setItem(i, head);
        }

        player.openInventory(gui);
    }
}
