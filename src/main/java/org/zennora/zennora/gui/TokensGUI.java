/*
 * Builds a 27-slot chest inventory that lists the mob tokens the configuration allows in one
 * world, and maps slot numbers back to those tokens. setupGUI runs the token manager's list
 * through canUseToken for the viewer's world, or "world" when there is no viewer. It places
 * display items from createDisplayItem in list order and puts a barrier notice in the last slot
 * when some tokens were filtered out. getTokenAtSlot repeats the same filtering so slot indexes
 * match the placed items. A separate timed animation cycles through every token on the action bar
 * and announces the one it stops on.
 */
package org.zennora.zennora.gui;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.rarity.TokenRarity;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Acts as the holder of its own inventory, so getInventory returns the exact inventory created in
 * the constructor.
 */
public class TokensGUI implements InventoryHolder {

    private final XTokenSMP plugin;
    /**
     * Filled only once, at construction, so changes to the token list or world rules after that
     * are not shown in this instance.
     */
    private final Inventory gui;
    /**
     * Null when built with the single-argument constructor; this decides the title, the world used
     * for filtering, the recipe hint and whether open() does anything.
     */
    private final Player viewer;

    // Constructor without a viewer
    public TokensGUI(XTokenSMP plugin) {
        this.plugin = plugin;
        this.viewer = null;
        // 27 slots is three rows of nine; passing this as holder ties the inventory to this
        // object.
        this.gui = Bukkit.createInventory(this, 27, ColorUtil.format("&7Token Selection"));
        setupGUI();
    }

    // Constructor with a viewer; items show the recipe hint
    public TokensGUI(XTokenSMP plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.gui = Bukkit.createInventory(this, 27, ColorUtil.format("&6&lTokens &7- Click for Recipe"));
        setupGUI();
    }

    private void setupGUI() {
        List<MobToken> allTokens = plugin.getTokenManager().getAllTokens();
        List<MobToken> availableTokens = new ArrayList<>();

        // Filter enabled tokens for the current world
        String worldName = viewer != null ? viewer.getWorld().getName() : "world"; // Default when there is no viewer

        // Keeps the token manager's order, which is also the slot order that getTokenAtSlot relies
        // on.
        for (MobToken token : allTokens) {
            if (plugin.getConfigManager().canUseToken(token.getId(), worldName)) {
                availableTokens.add(token);
            }
        }

        // Clear the GUI first
        for (int i = 0; i < gui.getSize(); i++) {
            // Empties every slot so only the filtered tokens and the notice can remain.
            gui.setItem(i, null);
        }

        // Add only available tokens to the GUI
        for (int i = 0; i < Math.min(availableTokens.size(), gui.getSize()); i++) {
            // Slot i holds the i-th available token; if more than 27 tokens are available, the
            // extras get no slot.
            MobToken token = availableTokens.get(i);
            ItemStack tokenItem = createDisplayItem(token);
            gui.setItem(i, tokenItem);
        }

        // If some tokens are filtered out, add a disabled tokens indicator
        if (availableTokens.size() < allTokens.size()) {
            // Always slot 26. For example, if 10 of 12 tokens are allowed, slots 0 to 9 hold
            // tokens and the barrier goes in slot 26.
            int lastSlot = gui.getSize() - 1;
            // Slot 26 is taken by a token only when 27 or more tokens are available, and then no
            // notice is shown.
            if (gui.getItem(lastSlot) == null) {
                ItemStack disabledInfo = new ItemStack(Material.BARRIER);
                ItemMeta meta = disabledInfo.getItemMeta();
                meta.setDisplayName(ColorUtil.format("&c&lSome Tokens Disabled"));
                List<String> lore = new ArrayList<>();
                lore.add(ColorUtil.format("&7Some tokens are currently disabled"));
                lore.add(ColorUtil.format("&7by server administrators or in"));
                lore.add(ColorUtil.format("&7this world. Contact staff for"));
                lore.add(ColorUtil.format("&7more information."));
                meta.setLore(lore);
                disabledInfo.setItemMeta(meta);
                gui.setItem(lastSlot, disabledInfo);
            }
        }
    }

    private ItemStack createDisplayItem(MobToken token) {
        // Starts from the token's real item so material, name and model data match it; only the
        // lore is replaced below.
        ItemStack displayItem = token.createTokenItem();
        ItemMeta meta = displayItem.getItemMeta();

        // Build a fresh lore list, replacing the item's own lore
        List<String> lore = new ArrayList<>();

        // Add rarity information if rarity system is enabled
        if (plugin.getRarityManager() != null && plugin.getRarityManager().isRaritySystemEnabled()) {
            // Rarity text appears only when the rarity manager exists, is enabled and returns a
            // rarity for this id.
            TokenRarity rarity = plugin.getRarityManager().getTokenRarity(token.getId());
            if (rarity != null) {
                lore.add(ColorUtil.format(rarity.getFormattedLore()));
            }
        }
        lore.add("");
        // Add health value
        lore.add("§x§F§F§5§5§5§5" + token.getHeartValue() + " ❤");

        // Add ability information with hex colors
        lore.add("");
        // Each colour is written as a section-sign x followed by six section-sign-prefixed hex
        // digits.
        lore.add("§x§5§5§F§F§5§5Primary Ability: §x§F§F§F§F§F§F" + token.getAbilityName());
        lore.add("§x§5§5§F§F§F§FCooldown: §x§F§F§F§F§F§F" + token.getCooldown() + " seconds");
        lore.add("§x§F§F§F§F§5§5Shift + Right Click");

        // Add secondary ability if it exists
        lore.add("");
        // The blank line above is added even when there is no secondary ability, so the lore can
        // end with an empty line.
        if (token.getSecondaryAbilityName() != null && !token.getSecondaryAbilityName().isEmpty()) {
            lore.add("§x§A§A§5§5§F§FSecondary Ability: §x§F§F§F§F§F§F" + token.getSecondaryAbilityName());
            lore.add("§x§5§5§F§F§F§FCooldown: §x§F§F§F§F§F§F" + token.getSecondaryCooldown() + " seconds");
            lore.add("§x§F§F§A§A§5§5Shift + Left Click");
        }

        // Add crafting information if viewer is provided
        if (viewer != null) {
            // The recipe hint only appears for GUIs built with a viewer.
            lore.add("");
            lore.add("§x§5§5§F§F§5§5Click to view crafting recipe!");
        }

        meta.setLore(lore);
        displayItem.setItemMeta(meta);
        return displayItem;
    }

    /**
     * Opens for any player, but the contents still reflect the world filtering done at
     * construction.
     */
    public void openGUI(Player player) {
        player.openInventory(gui);
    }

    /**
     * Does nothing for a GUI built without a viewer.
     */
    public void open() {
        if (viewer != null) {
            viewer.openInventory(gui);
        }
    }

    // Get token by slot - respects the filtered token list
    public MobToken getTokenAtSlot(int slot) {
        // Recalculate the available tokens for the current viewer
        List<MobToken> allTokens = plugin.getTokenManager().getAllTokens();
        // Rebuilds the filtered list using the same rules as setupGUI. A slot past its end returns
        // null, so the barrier slot gives null. For example, with 10 available tokens, slot 26
        // returns null.
        List<MobToken> availableTokens = new ArrayList<>();

        String worldName = viewer != null ? viewer.getWorld().getName() : "world";

        for (MobToken token : allTokens) {
            if (plugin.getConfigManager().canUseToken(token.getId(), worldName)) {
                availableTokens.add(token);
            }
        }

        // Return the token from the filtered list
        if (slot >= 0 && slot < availableTokens.size()) {
            return availableTokens.get(slot);
        }

        return null;
    }

    @Override
    public Inventory getInventory() {
        return gui;
    }

    // Token Selection Animation Function
    public void startTokenSelectionAnimation(Player player) {
        // Uses the full token list, not the world-filtered one shown in the GUI; the empty check
        // below also keeps the modulo from dividing by zero.
        List<MobToken> allTokens = plugin.getTokenManager().getAllTokens();
        if (allTokens.isEmpty()) {
            player.sendMessage(ColorUtil.format("&cNo tokens available for animation!"));
            return;
        }

        int animationDuration = 60; // 3 seconds (60 ticks)
        int tickInterval = 3; // Update every 3 ticks

        // Send initial title
        player.sendTitle(
                ColorUtil.format("&6&lToken Selection"),
                ColorUtil.format("&fSpinning through tokens..."),
                5, 60, 10
        );

        // Play initial sound
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.5f);

        // Starts after a 10-tick delay and runs every 3 ticks, so 20 runs reach 60 ticks.
        new BukkitRunnable() {
            int ticks = 0;
            int currentTokenIndex = 0;

            @Override
            public void run() {
                // Cancels if the player goes offline mid-spin, so nothing further is sent.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                // Incremented before progress is computed, so the first run sees 3/60 = 0.05 and
                // the last sees exactly 1.0.
                ticks += tickInterval;

                // Calculate animation progress (0.0 to 1.0)
                double progress = (double) ticks / animationDuration;

                // Slowly slow down the animation
                int skipAmount = 1;
                // Exact boundaries fall to the lower branch. Ticks 3 to 18 step 4 (6 runs), ticks
                // 21 to 36 step 3 (6 runs), ticks 39 to 48 step 2 (4 runs) and ticks 51 to 60 step
                // 1 (4 runs). That is 54 steps in total, so the result is always index 54 % size;
                // with 27 tokens it lands on index 0.
                if (progress > 0.8) skipAmount = 1; // Slow down to 1 token per update
                else if (progress > 0.6) skipAmount = 2; // Slow down to 2 tokens per update
                else if (progress > 0.3) skipAmount = 3; // Slow down to 3 tokens per update
                else skipAmount = 4; // Fast spinning to start

                // Wraps around the list; the index starts at 0 and is advanced before the first
                // display, so token 0 is never shown first.
                currentTokenIndex = (currentTokenIndex + skipAmount) % allTokens.size();
                MobToken currentToken = allTokens.get(currentTokenIndex);

                // Get token emoji/icon based on token name
                String tokenIcon = getTokenIcon(currentToken);

                // Update action bar with current token
                String actionBarText = ColorUtil.format("&6&l" + tokenIcon + " &f" + currentToken.getName() + " &6&l" + tokenIcon);
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(actionBarText));

                // Play tick sound - pitch rises as the animation progresses
                float pitch = 1.0f + (float)(progress * 0.5);
                // Pitch rises from 1.025 on the first run to 1.5 on the last.
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, pitch);

                // True on the 20th run; the selection is whatever token this run displayed.
                if (ticks >= animationDuration) {
                    cancel();

                    // Select the token the spin stopped on
                    MobToken selectedToken = currentToken;
                    String finalIcon = getTokenIcon(selectedToken);

                    // Send final selection message
                    player.sendTitle(
                            ColorUtil.format("&6&l" + finalIcon + " " + selectedToken.getName() + " " + finalIcon),
                            ColorUtil.format("&a" + selectedToken.getAbilityName()),
                            10, 40, 10
                    );

                    // Send action bar message
                    String finalActionBarText = ColorUtil.format("&a&lSelected: &6" + selectedToken.getName() + " &7- &f" + selectedToken.getAbilityName());
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(finalActionBarText));

                    // Play selection sound
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);

                    // Send a delayed chat message with details about the selected token
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Runs 20 ticks after the final title, from a separate one-shot task.
                        player.sendMessage(ColorUtil.format("&7&m--------------------"));
                        player.sendMessage(ColorUtil.format("&6&l" + finalIcon + " " + selectedToken.getName() + " Token Selected!"));
                        player.sendMessage(ColorUtil.format("&e&lAbility: &f" + selectedToken.getAbilityName()));
                        player.sendMessage(ColorUtil.format("&b&lCooldown: &f" + selectedToken.getCooldown() + " seconds"));
                        // Always states right click, whatever the token's configured abilities
                        // are.
                        player.sendMessage(ColorUtil.format("&a&lActivation: &fShift + Right Click"));
                        player.sendMessage(ColorUtil.format("&7" + selectedToken.getEffectDescription()));
                        player.sendMessage(ColorUtil.format("&7&m--------------------"));
                    }, 20L); // 1 second delay
                }
            }
        }.runTaskTimer(plugin, 10L, tickInterval); // Start after 0.5 seconds
    }

    // Helper method to get appropriate emoji/icon for each token
    private String getTokenIcon(MobToken token) {
        // Matching is on the lowercased display name, so names outside these cases get the default
        // string; skeleton and wither skeleton return the same string.
        String tokenName = token.getName().toLowerCase();

        switch (tokenName) {
            case "zombie": return "\ud83e\udddf";
            case "skeleton": return "\ud83d\udc80";
            case "spider": return "\ud83d\udd77\ufe0f";
            case "pig": return "\ud83d\udc37";
            case "creeper": return "\ud83d\udca5";
            case "blaze": return "\ud83d\udd25";
            case "guardian": return "\ud83c\udf0a";
            case "snow golem": return "\u26c4";
            case "wither skeleton": return "\ud83d\udc80";
            case "bat": return "\ud83e\udd87";
            case "wolf": return "\ud83d\udc3a";
            case "squid": return "\ud83e\udd91";
            case "enderman": return "\ud83d\udc64";
            case "bee": return "\ud83d\udc1d";
            case "horse": return "\ud83d\udc34";
            case "chicken": return "\ud83d\udc14";
            case "ravager": return "\ud83d\udc02";
            case "warden": return "\ud83d\udc79";
            case "witch": return "\ud83e\uddd9";
            case "ender dragon": return "\ud83d\udc09";
            case "ender guardian": return "\ud83d\udd6f\ufe0f";
            case "evoker": return "\ud83e\uddd9\u200d\u2642\ufe0f";
            case "frog": return "\ud83d\udc38";
            case "iron golem": return "\ud83e\udd16";
            case "pillager": return "\ud83c\udff9";
            case "shulker": return "\ud83d\udce6";
            case "vindicator": return "\u2694\ufe0f";
            default: return "\u2b50";
        }
    }
}
