/*
 * Handles the /token command: onCommand lower-cases the first argument, applies that sub-command's
 * permission or player-only check, and passes the remaining arguments to one private handler per
 * sub-command. Four life-related words skip local handling and go straight to the plugin's life
 * command. Every handler reaches the config, managers and scheduler through the plugin object, and
 * every reply carries the configured prefix run through ColorUtil. The joinanimation and clearjoin
 * handlers share the per-player "first_join_completed" persistent flag: the first sets it and the
 * second removes it. Items handed out by giveItem drop at the player's feet when the inventory is
 * full.
 */
package org.zennora.zennora.commands;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.gui.RecipeViewerGUI;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;
import org.zennora.zennora.utils.TokenSpinner;

public class TokenCommand implements CommandExecutor {
    /**
     * Plugin instance used by each handler to reach the config, the managers and the
     * trusted-player list, and to own the scheduled tasks.
     */
    private final XTokenSMP plugin;

    public TokenCommand(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path except the forwarded life sub-commands, which return whatever the
     * life command returns, so Bukkit never shows its own usage text for input handled here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments at all, "/token" acts like "/token help".
        if (args.length < 1) {
            sendHelp(sender);
            return true;
        }

        // Only the sub-command word is lower-cased, so "GIVE" matches "give". Player names, token
        // names and amounts in later arguments keep their original case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "give":
                // give, clearjoin, revivecard and reload require xtokensmp.admin. trust and
                // untrust require only xtokensmp.player.
                if (!sender.hasPermission("xtokensmp.admin")) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cYou don't have permission to use this command!"));
                    return true;
                }
                handleGiveCommand(sender, args);
                break;
            case "clearjoin":
                if (!sender.hasPermission("xtokensmp.admin")) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cYou don't have permission to use this command!"));
                    return true;
                }
                handleClearJoinCommand(sender, args);
                break;
            case "trust":
                if (!sender.hasPermission("xtokensmp.player")) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cYou don't have permission to use this command!"));
                    return true;
                }
                handleTrustCommand(sender, args);
                break;
            case "untrust":
                if (!sender.hasPermission("xtokensmp.player")) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cYou don't have permission to use this command!"));
                    return true;
                }
                handleUntrustCommand(sender, args);
                break;
            case "withdraw":
                // withdraw, updatehearts, checkhealth and recipe handlers take a Player, so the
                // cast needs this instanceof check to run first.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command!"));
                    return true;
                }
                handleWithdrawCommand((Player) sender, args);
                break;
            case "updatehearts":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command!"));
                    return true;
                }
                handleUpdateHeartsCommand((Player) sender);
                break;
            case "checkhealth":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command!"));
                    return true;
                }
                handleCheckHealthCommand((Player) sender);
                break;
            // No permission gate here; the handler performs its own player-only check.
            case "joinanimation":
                handleJoinAnimationCommand(sender);
                break;
            case "revivecard":
                if (!sender.hasPermission("xtokensmp.admin")) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cYou don't have permission to use this command!"));
                    return true;
                }
                handleReviveCardCommand(sender, args);
                break;
            case "reload":
                if (!sender.hasPermission("xtokensmp.admin")) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cYou don't have permission to use this command!"));
                    return true;
                }
                handleReloadCommand(sender);
                break;
            case "recipe":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command!"));
                    return true;
                }
                handleRecipeCommand((Player) sender, args);
                break;
            // These cases fall through to one forward that passes the unchanged args array,
            // sub-command word included, to the life command.
            case "life":
            case "togglelife":
            case "testactionbar":
            case "unban":
                return plugin.getLifeCommand().onCommand(sender, command, label, args);
            case "help":
                sendHelp(sender);
                break;
            // A sub-command that matches no case gets a message, and onCommand still returns true.
            default:
                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&cUnknown sub-command. Use &6/token help &cfor a list of commands."));
        }

        return true;
    }

    /**
     * Accepts "give <player> <token>", "give <player> all", "give all <player>" and "give <player>
     * admin". Any call with fewer than three arguments stops at the usage check below.
     */
    private void handleGiveCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            // "/token give all" with no player name gets the usage line for the all-form instead
            // of the general one.
            if (args.length == 2 && args[1].equalsIgnoreCase("all")) {
                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&cUsage: /token give all <player>"));
                return;
            } else {
                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&cUsage: /token give <player> <token-name>"));
                return;
            }
        }

        String playerName = args[1];
        // The second argument is tried as an online player first, so the keyword "all" is only
        // examined when no player resolves from it.
        Player target = Bukkit.getPlayer(playerName);

        if (target == null) {
            if (playerName.equalsIgnoreCase("all")) {
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cUsage: /token give all <player>"));
                    return;
                }

                // In the all-form the receiving player is the third argument, e.g. "/token give
                // all Steve" looks up "Steve".
                Player allTarget = Bukkit.getPlayer(args[2]);
                if (allTarget == null) {
                    sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                            "&cPlayer &6" + args[2] + " &cis not online!"));
                    return;
                }

                // Each registered token creates its own fresh item, and giveItem drops whatever
                // does not fit instead of losing it.
                for (MobToken token : plugin.getTokenManager().getAllTokens()) {
                    giveItem(allTarget, token.createTokenItem());
                }

                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&aAll tokens have been given to &6" + allTarget.getName() + "&a!"));
                allTarget.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&aYou have received all tokens!"));
                return;
            }

            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cPlayer &6" + playerName + " &cis not online!"));
            return;
        }

        // Second form of give-all with the player first: "/token give Steve all".
        if (args[2].equalsIgnoreCase("all")) {
            for (MobToken token : plugin.getTokenManager().getAllTokens()) {
                giveItem(target, token.createTokenItem());
            }

            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aAll tokens have been given to &6" + target.getName() + "&a!"));
            target.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aYou have received all tokens!"));
            return;
        }

        String tokenName = args[2];

        // The admin token is checked before the normal token lookup, so a regular token registered
        // under the name "admin" could not be given this way.
        if (tokenName.equalsIgnoreCase("admin") || tokenName.equalsIgnoreCase("admin token")) {
            if (!sender.hasPermission("xtokensmp.admin") && !sender.isOp()) {
                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&cYou don't have permission to give Admin Tokens!"));
                return;
            }

            // The admin token is built by its own manager rather than by a MobToken.
            ItemStack adminToken = plugin.getAdminTokenManager().createAdminToken();
            target.getInventory().addItem(adminToken);
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aGiven &6Admin Token &ato &6" + target.getName() + "&a!"));
            target.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aYou have received &6Admin Token&a! &c⚠ Use responsibly."));
            return;
        }

        // The name lookup is left to the token manager; a null result means the name is unknown
        // and nothing is given.
        MobToken token = plugin.getTokenManager().getTokenByName(tokenName);
        if (token == null) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cToken &6" + tokenName + " &cdoes not exist!"));
            return;
        }

        giveItem(target, token.createTokenItem());
        sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aGiven &6" + token.getName() + " &ato &6" + target.getName() + "&a!"));
        target.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aYou have received &6" + token.getName() + "&a!"));
    }

    /**
     * Adds an online player's UUID to the plugin's trusted set. The target must be online because
     * the name is resolved with Bukkit.getPlayer.
     */
    private void handleTrustCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token trust <player>"));
            return;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);

        if (target == null) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cPlayer &6" + playerName + " &cis not online!"));
            return;
        }

        UUID targetUUID = target.getUniqueId();

        // Rejecting an already trusted player keeps trustPlayer from being called twice and the
        // target from being notified again.
        if (plugin.isTrusted(targetUUID)) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cPlayer &6" + playerName + " &cis already trusted!"));
            return;
        }

        plugin.trustPlayer(targetUUID);
        sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aPlayer &6" + playerName + " &ais now trusted!"));
        // The target is told which sender trusted them. A console sender shows the console's name
        // here.
        target.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aYou are now trusted by &6" + sender.getName() + "&a!"));
    }

    /**
     * Mirror of the trust handler: the target must be online and currently trusted before
     * untrustPlayer is called.
     */
    private void handleUntrustCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token untrust <player>"));
            return;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);

        if (target == null) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cPlayer &6" + playerName + " &cis not online!"));
            return;
        }

        UUID targetUUID = target.getUniqueId();

        if (!plugin.isTrusted(targetUUID)) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cPlayer &6" + playerName + " &cis not trusted!"));
            return;
        }

        plugin.untrustPlayer(targetUUID);
        sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aPlayer &6" + playerName + " &ais no longer trusted!"));
        target.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&cYou are no longer trusted by &6" + sender.getName() + "&c!"));
    }

    /**
     * Plays the token spinner for the calling player. Only a player with no first-join flag
     * receives the chosen token; everyone else just sees the animation.
     */
    private void handleJoinAnimationCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cThis command can only be used by players!"));
            return;
        }

        Player player = (Player) sender;

        // An absent flag means first join. The flag is the same key that clearjoin removes.
        boolean isFirstJoin = !player.getPersistentDataContainer().has(
                new NamespacedKey(plugin, "first_join_completed"),
                PersistentDataType.BYTE
        );
        if (isFirstJoin) {
            // Mark at once, so the first-join token is given only once
            player.getPersistentDataContainer().set(new NamespacedKey(plugin, "first_join_completed"), PersistentDataType.BYTE, (byte) 1);
        }

        // The spinner calls back with the selected token when the animation finishes. A null token
        // means nothing was selected, so the callback does nothing.
        TokenSpinner spinner = new TokenSpinner(plugin, player);
        spinner.startAnimation(token -> {
            if (token != null) {
                // isFirstJoin was captured before the flag was written, so the callback still
                // knows this run was the first one even though the flag is already set.
                if (isFirstJoin) {
                    // The reward runs 5 ticks (a quarter second at 20 ticks per second) after the
                    // callback, on the main server thread.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        giveItem(player, token.createTokenItem());
                        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                                "&aYou've received the &6" + token.getName() + "&a!"));
                        player.playSound(player.getLocation(), "entity.item.pickup", 1.0f, 0.8f);
                    }, 5L);
                } else {
                    // A repeat run only sends a message after the same 5-tick delay; no item is
                    // created.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                                "&aYou've been shown the &6" + token.getName() + " &atoken animation!"));
                    }, 5L);
                }
            }
        });
    }

    /**
     * Its boolean result is ignored by onCommand. It removes the target's first-join flag so the
     * next joinanimation or join treats them as new, then kicks them. Removing a flag that is not
     * set changes nothing, and the handler still reports success.
     */
    private boolean handleClearJoinCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token clearjoin <player>"));
            return true;
        }

        String playerName = args[1];
        Player targetPlayer = Bukkit.getPlayer(playerName);

        if (targetPlayer == null) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cPlayer &6" + playerName + " &cis not online!"));
            return true;
        }

        NamespacedKey firstJoinKey = new NamespacedKey(plugin, "first_join_completed");
        PersistentDataContainer container = targetPlayer.getPersistentDataContainer();
        container.remove(firstJoinKey);

        sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aPlayer &6" + targetPlayer.getName() + " &ahas been marked as not joined before."));

        // The kick text comes from the config key clearjoin-kick-message, with the built-in text
        // as the fallback.
        String kickMessage = plugin.getConfigManager().getMessage("clearjoin-kick-message",
                "&aYou have been reset to first join status. Please rejoin to see the token selection animation!");

        // The kick waits 5 ticks, so the confirmation reaches the sender before the target is
        // disconnected.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            targetPlayer.kickPlayer(ColorUtil.format(kickMessage));
        }, 5L);

        return true;
    }

    /**
     * Checks run in order: life system enabled, an argument present, a parseable integer, amount
     * above 0, enough lives. Only then does the life manager turn lives into items.
     */
    private void handleWithdrawCommand(Player player, String[] args) {
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lLife System Disabled! &7The life system is currently disabled in the config."));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token withdraw <amount>"));
            return;
        }

        int amount;
        try {
            // Non-numeric input such as "two" and values outside the int range both throw here and
            // get the same "Invalid amount" reply.
            amount = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cInvalid amount! Please enter a number."));
            return;
        }

        if (amount <= 0) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cAmount must be greater than 0!"));
            return;
        }

        int currentLives = plugin.getLifeManager().getPlayerLives(player.getUniqueId());
        // Example: with 3 lives, "withdraw 5" stops here, while "withdraw 3" continues and can
        // leave the player with 0.
        if (currentLives < amount) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cYou only have &6" + currentLives + " &clives! Cannot withdraw &6" + amount + "&c."));
            return;
        }

        // withdrawLives decides success itself. A false result changes the reply only, and no
        // lives are assumed to have been removed.
        if (plugin.getLifeManager().withdrawLives(player, amount)) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aSuccessfully withdrew &6" + amount + " &aLife" + (amount == 1 ? "" : "s") + "! &7Lives remaining: &f" + (currentLives - amount)));
            player.playSound(player.getLocation(), "entity.item.pickup", 1.0f, 1.2f);
        } else {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cFailed to withdraw lives! Your inventory might be full."));
        }
    }

    /**
     * Has the heart manager recompute the player's hearts, then reports the new value as
     * half-points divided by 2 with integer division, e.g. 21 becomes 10 hearts.
     */
    private void handleUpdateHeartsCommand(Player player) {
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lLife System Disabled! &7The life system is currently disabled in the config."));
            return;
        }

        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&7Manually updating heart system..."));

        plugin.getHeartManager().updatePlayerHearts(player);

        int currentHearts = plugin.getHeartManager().getCurrentHeartValue(player) / 2;
        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                "&aHeart update complete! Current hearts: &f" + currentHearts + " ❤"));
    }

    /**
     * Prints current and base maximum health, whether the token health system is on, and the best
     * token in the inventory by configured health value.
     */
    private void handleCheckHealthCommand(Player player) {
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lLife System Disabled! &7The life system is currently disabled in the config."));
            return;
        }
        // Both values are truncated by the int cast, e.g. 19.5 health shows as 19.
        int currentHealth = (int) player.getHealth();
        // The attribute's base value leaves out any active modifiers, so temporary max-health
        // boosts are not shown.
        int maxHealth = (int) player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
        int hearts = maxHealth / 2;
        player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() + "&7===== &6Health Status &7====="));
        player.sendMessage(ColorUtil.format("&7Current Health: &f" + currentHealth + "/" + maxHealth + " &c❤"));
        player.sendMessage(ColorUtil.format("&7Hearts Display: &f" + hearts + " ❤"));
        player.sendMessage(ColorUtil.format("&7Token Health System: &f" +
                (plugin.getConfig().getBoolean("tokens.health-system.enabled", true) ? "&aEnabled" : "&cDisabled")));
        PlayerInventory inv = player.getInventory();
        int tokenCount = 0;
        String highestToken = "None";
        int highestValue = 0;
        // Counts inventory slots holding token items, not item amounts, so a stack of three
        // identical tokens adds 1.
        for (ItemStack item : inv.getContents()) {
            if (item != null && plugin.getHeartManager().isTokenItem(item)) {
                tokenCount++;
                String tokenId = getTokenId(item);
                // A token item without a token_id is still counted but never competes for highest
                // token.
                if (tokenId != null) {
                    // Tokens with no configured value are treated as 20 health points.
                    int tokenHealth = plugin.getConfig().getInt(
                            "tokens.health-system.health-values." + tokenId, 20);
                    // Strict greater-than keeps the first token found on a tie. Because the start
                    // value is 0, a token whose values are all 0 or below leaves the result at
                    // "None".
                    if (tokenHealth > highestValue) {
                        highestValue = tokenHealth;
                        highestToken = tokenId;
                    }
                }
            }
        }
        player.sendMessage(ColorUtil.format("&7Tokens in Inventory: &f" + tokenCount));
        // The bracketed hearts appear only when some token won, e.g. a value of 30 shows "(15 ❤)".
        player.sendMessage(ColorUtil.format("&7Highest Token: &f" + highestToken +
                (highestValue > 0 ? " &7(&f" + (highestValue / 2) + " ❤&7)" : "")));
    }

    /**
     * Reloads the config, then the database and rarity settings when those managers exist. A
     * failure in any step skips the later steps and the summary, and is reported to the sender and
     * the log.
     */
    private void handleReloadCommand(CommandSender sender) {
        try {
            plugin.getConfigManager().reloadConfig();
            if (plugin.getDatabaseManager() != null) {
                plugin.getDatabaseManager().reload();
            }
            if (plugin.getRarityManager() != null) {
                plugin.getRarityManager().loadRarityConfig();
            }
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aConfiguration reloaded successfully!"));
            // These first summary lines are fixed text. Only the life system, crafting and
            // database lines read state after the reload.
            sender.sendMessage(ColorUtil.format("&7• Config.yml reloaded"));
            sender.sendMessage(ColorUtil.format("&7• Token cooldowns updated"));
            sender.sendMessage(ColorUtil.format("&7• Token enable/disable settings updated"));
            sender.sendMessage(ColorUtil.format("&7• World restrictions updated"));
            sender.sendMessage(ColorUtil.format("&7• Life System: " +
                    (plugin.getConfigManager().isLifeSystemEnabled() ? "&aEnabled" : "&cDisabled")));
            sender.sendMessage(ColorUtil.format("&7• Crafting Recipes: " +
                    (plugin.getConfigManager().isCraftingRecipesEnabled() ? "&aEnabled" : "&cDisabled")));
            sender.sendMessage(ColorUtil.format("&7• Database: " +
                    (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().isEnabled() ? "&aEnabled" : "&cDisabled")));
            sender.sendMessage(ColorUtil.format("&7• Rarity system reloaded"));
        } catch (Exception e) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cFailed to reload configuration: " + e.getMessage()));
            plugin.getLogger().warning("Failed to reload configuration: " + e.getMessage());
        }
    }

    // Whatever does not fit is dropped at the player's feet
    private void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks it could not place. An empty map means everything fit and
        // nothing is dropped.
        for (ItemStack leftover : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Reads the token id stored under the plugin-scoped "token_id" key in the item's persistent
     * data. Returns null when the item has no meta or no such key.
     */
    private String getTokenId(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return null;
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey tokenKey = new NamespacedKey(plugin, "token_id");
            return container.get(tokenKey, PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Gives revive cards to the sender only, so the command needs at least "revivecard give
     * <amount>" and a player sender.
     */
    private void handleReviveCardCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token revivecard give <amount>"));
            return;
        }

        if (!args[1].equalsIgnoreCase("give")) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token revivecard give <amount>"));
            return;
        }

        if (args.length < 3) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /token revivecard give <amount>"));
            return;
        }

        // The player check comes after the argument checks, so a console sender with wrong
        // arguments gets the usage line first.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cOnly players can receive revive cards!"));
            return;
        }

        Player player = (Player) sender;

        try {
            // A value outside the int range such as "99999999999" also throws
            // NumberFormatException and is reported as invalid.
            int amount = Integer.parseInt(args[2]);
            if (amount <= 0) {
                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&cAmount must be greater than 0!"));
                return;
            }

            // Amounts are limited to 1 through 64 inclusive.
            if (amount > 64) {
                sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                        "&cAmount cannot exceed 64!"));
                return;
            }

            // Each card is created and given separately, so when the inventory fills the remaining
            // cards drop at the player's feet.
            for (int i = 0; i < amount; i++) {
                ItemStack reviveCard = plugin.getReviveCardManager().createReviveCard();
                giveItem(player, reviveCard);
            }

            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&aYou have received &6" + amount + " &aRevive Card(s)!"));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

        } catch (NumberFormatException e) {
            sender.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&cInvalid amount: &6" + args[2]));
        }
    }

    /**
     * Player-facing lines are always shown. The block of administrative lines appears only for
     * senders with xtokensmp.admin.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ColorUtil.format("&6======= &cxTokenSMP Help &6======="));
        sender.sendMessage(ColorUtil.format("&6/tokens &7- &fOpens the token GUI"));
        sender.sendMessage(ColorUtil.format("&6/token joinanimation &7- &fPlays the token join animation"));
        sender.sendMessage(ColorUtil.format("&6/token withdraw <amount> &7- &fWithdraw lives as items"));
        if (sender.hasPermission("xtokensmp.admin")) {
            sender.sendMessage(ColorUtil.format("&6/token give <player> <token-name> &7- &fGives a token to a player"));
            sender.sendMessage(ColorUtil.format("&6/token give all <player> &7- &fGives all tokens to a player"));
            sender.sendMessage(ColorUtil.format("&6/token clearjoin <player> &7- &fResets first-join status and kicks player"));
            sender.sendMessage(ColorUtil.format("&6/token trust <player> &7- &fAdds a player to the trusted list"));
            sender.sendMessage(ColorUtil.format("&6/token untrust <player> &7- &fRemoves a player from the trusted list"));
            sender.sendMessage(ColorUtil.format("&6/token revivecard give <amount> &7- &fGives revive cards to yourself"));
            sender.sendMessage(ColorUtil.format("&6/token reload &7- &fReloads configuration and cooldown settings"));
            sender.sendMessage(ColorUtil.format("&6/cooldown <player> &7- &fToggles token cooldowns for a player"));
        }
        sender.sendMessage(ColorUtil.format("&6=============================="));
    }

    /**
     * Opens the recipe viewer for one token when crafting recipes are enabled in the config.
     */
    private void handleRecipeCommand(Player player, String[] args) {
        if (!plugin.getConfigManager().isCraftingRecipesEnabled()) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lCrafting Recipes Disabled! &7Token crafting recipes are currently disabled in the config."));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lUsage: &7/token recipe <token_name>"));
            player.sendMessage(ColorUtil.format("&7Example: &e/token recipe zombie"));
            player.sendMessage(ColorUtil.format("&7Use tab completion to see available tokens!"));
            return;
        }

        // The lookup key is lower-cased and matched against token ids with getToken, unlike give,
        // which uses the name lookup. The error message echoes the argument as typed.
        String tokenName = args[1].toLowerCase();

        MobToken token = plugin.getTokenManager().getToken(tokenName);
        if (token == null) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lToken Not Found! &7'" + args[1] + "' is not a valid token."));
            // The id list is joined with color codes between entries, e.g. "zombie&7, &eskeleton",
            // so each id is highlighted.
            player.sendMessage(ColorUtil.format("&7Available tokens: &e" +
                    String.join("&7, &e", plugin.getTokenManager().getAllTokenIds())));
            return;
        }

        // Any exception while building or opening the GUI is caught. The player gets a generic
        // error and the message is logged as a warning.
        try {
            RecipeViewerGUI recipeGUI = new RecipeViewerGUI(plugin, player, token);
            recipeGUI.open();

            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&a&lRecipe Viewer &7opened for &f" + token.getName() + "&7!"));

        } catch (Exception e) {
            player.sendMessage(ColorUtil.format(plugin.getConfigManager().getPrefix() +
                    "&c&lError: &7Could not open recipe viewer. Please try again."));
            plugin.getLogger().warning("Failed to open recipe GUI for player " + player.getName() + ": " + e.getMessage());
        }
    }
}
