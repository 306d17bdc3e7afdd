/*
 * Handles the /rarity admin command that inspects and edits the token rarity setup: listing,
 * inspecting, creating, removing and assigning rarities, printing stats, reloading the config and
 * sampling random draws. One permission check guards every subcommand. onCommand then checks the
 * argument count for each subcommand before calling its handler. All reads and changes go through
 * the plugin's rarity manager; only assign also looks up a token in the token manager, and test
 * combines random draws with rarity lookups to print a percentage table.
 */
package org.zennora.zennora.commands;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.rarity.RarityManager;
import org.zennora.zennora.rarity.TokenRarity;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class RarityCommand implements CommandExecutor {
    
    private final XTokenSMP plugin;
    /**
     * Fetched once in the constructor, so the plugin's rarity manager must already be set up when
     * this command is created; reload acts on this same instance.
     */
    private final RarityManager rarityManager;
    
    public RarityCommand(XTokenSMP plugin) {
        this.plugin = plugin;
        this.rarityManager = plugin.getRarityManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("xtokensmp.admin.rarity")) {
            // The single permission covers every subcommand, including the read-only list, info,
            // stats and test.
            sender.sendMessage(ColorUtil.format("&cYou don't have permission to use this command!"));
            return true;
        }
        
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }
        
        // Only the subcommand word is lowercased; rarity keys and token ids are passed on with
        // their case as typed.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "list":
                handleListCommand(sender);
                break;
            case "info":
                // Each case checks only for a minimum number of arguments, so extra trailing
                // arguments are ignored.
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.format("&cUsage: /rarity info <rarity-key>"));
                    return true;
                }
                handleInfoCommand(sender, args[1]);
                break;
            case "create":
                // Six arguments are the minimum: subcommand, key, display name, color, weight and
                // at least one word of lore format.
                if (args.length < 6) {
                    sender.sendMessage(ColorUtil.format("&cUsage: /rarity create <key> <display-name> <color> <weight> <lore-format>"));
                    return true;
                }
                handleCreateCommand(sender, args);
                break;
            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.format("&cUsage: /rarity remove <rarity-key>"));
                    return true;
                }
                handleRemoveCommand(sender, args[1]);
                break;
            case "assign":
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.format("&cUsage: /rarity assign <token-id> <rarity-key>"));
                    return true;
                }
                handleAssignCommand(sender, args[1], args[2]);
                break;
            case "stats":
                handleStatsCommand(sender);
                break;
            case "reload":
                handleReloadCommand(sender);
                break;
            case "test":
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.format("&cUsage: /rarity test <amount>"));
                    return true;
                }
                handleTestCommand(sender, args[1]);
                break;
            default:
                // Unknown subcommands fall back to the help text and no error message is shown.
                sendHelpMessage(sender);
                break;
        }
        
        return true;
    }
    
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ColorUtil.format("&6&l=== Token Rarity System Commands ==="));
        sender.sendMessage(ColorUtil.format("&e/rarity list &7- List all rarities"));
        sender.sendMessage(ColorUtil.format("&e/rarity info <key> &7- Show rarity details"));
        sender.sendMessage(ColorUtil.format("&e/rarity create <key> <name> <color> <weight> <format> &7- Create rarity"));
        sender.sendMessage(ColorUtil.format("&e/rarity remove <key> &7- Remove rarity"));
        sender.sendMessage(ColorUtil.format("&e/rarity assign <token> <rarity> &7- Assign token rarity"));
        sender.sendMessage(ColorUtil.format("&e/rarity stats &7- Show system statistics"));
        sender.sendMessage(ColorUtil.format("&e/rarity reload &7- Reload rarity config"));
        sender.sendMessage(ColorUtil.format("&e/rarity test <amount> &7- Test rarity distribution"));
    }
    
    /**
     * Walks the rarities in the order the manager's collection gives them and marks the default
     * one.
     */
    private void handleListCommand(CommandSender sender) {
        Collection<TokenRarity> rarities = rarityManager.getAllRarities();
        
        if (rarities.isEmpty()) {
            sender.sendMessage(ColorUtil.format("&cNo rarities configured!"));
            return;
        }
        
        sender.sendMessage(ColorUtil.format("&6&l=== Configured Rarities ==="));
        for (TokenRarity rarity : rarities) {
            String defaultMark = rarity.isDefault() ? " &a(Default)" : "";
            // The weight is shown with one decimal, so a weight of 12.5 prints as "Weight: 12.5"
            // and 7 prints as "7.0".
            sender.sendMessage(ColorUtil.format(String.format(
                "&7- &f%s: %s &7(Weight: %.1f)%s",
                rarity.getName(), 
                rarity.getFormattedDisplayName(),
                rarity.getChanceWeight(),
                defaultMark
            )));
        }
    }
    
    private void handleInfoCommand(CommandSender sender, String rarityKey) {
        TokenRarity rarity = rarityManager.getRarity(rarityKey);
        
        // A null result means the key is unknown, and nothing else in the info output is printed.
        if (rarity == null) {
            sender.sendMessage(ColorUtil.format("&cRarity '" + rarityKey + "' not found!"));
            return;
        }
        
        sender.sendMessage(ColorUtil.format("&6&l=== Rarity Info: " + rarityKey + " ==="));
        sender.sendMessage(ColorUtil.format("&eDisplay Name: " + rarity.getFormattedDisplayName()));
        sender.sendMessage(ColorUtil.format("&eColor Code: &f" + rarity.getColor()));
        sender.sendMessage(ColorUtil.format("&eChance Weight: &f" + rarity.getChanceWeight()));
        sender.sendMessage(ColorUtil.format("&eLore Format: &f" + rarity.getLoreFormat()));
        sender.sendMessage(ColorUtil.format("&eFormatted Lore: " + rarity.getFormattedLore()));
        sender.sendMessage(ColorUtil.format("&eDefault Rarity: &f" + (rarity.isDefault() ? "Yes" : "No")));
        
        // Count tokens with this rarity
        long tokenCount = rarityManager.getTokensForRarity(rarityKey).size();
        // The count is the size of the manager's token list for this key, so it is 0 when no
        // tokens are assigned.
        sender.sendMessage(ColorUtil.format("&eAssigned Tokens: &f" + tokenCount));
    }
    
    /**
     * The display name and color are each one argument, so a display name with spaces cannot be
     * given; only the lore format may span several words.
     */
    private void handleCreateCommand(CommandSender sender, String[] args) {
        String key = args[1];
        String displayName = args[2];
        String color = args[3];
        
        try {
            // Only non-numeric text is rejected; negative, zero or very large weights pass on to
            // the rarity manager unchecked.
            double weight = Double.parseDouble(args[4]);
            // Every argument from index 5 on is joined with single spaces; for "/rarity create
            // epic Epic &5 10 &5Epic Token" the lore format becomes "&5Epic Token".
            String loreFormat = String.join(" ", Arrays.copyOfRange(args, 5, args.length));
            
            // The key is passed for both of the first two parameters, and an existing key is
            // updated instead of rejected.
            rarityManager.createOrUpdateRarity(key, key, displayName, color, weight, loreFormat);
            sender.sendMessage(ColorUtil.format("&aSuccessfully created/updated rarity: " + key));
            
        } catch (NumberFormatException e) {
            sender.sendMessage(ColorUtil.format("&cInvalid weight value! Must be a number."));
        }
    }
    
    private void handleRemoveCommand(CommandSender sender, String rarityKey) {
        // Existence is checked against the manager's key set before removing, so unknown keys get
        // an error instead of a silent no-op.
        if (!rarityManager.getRarityKeys().contains(rarityKey)) {
            sender.sendMessage(ColorUtil.format("&cRarity '" + rarityKey + "' not found!"));
            return;
        }
        
        rarityManager.removeRarity(rarityKey);
        sender.sendMessage(ColorUtil.format("&aSuccessfully removed rarity: " + rarityKey));
    }
    
    private void handleAssignCommand(CommandSender sender, String tokenId, String rarityKey) {
        // The token is looked up first, so an unknown id is reported as not found before any other
        // check.
        MobToken token = plugin.getTokenManager().getToken(tokenId);
        
        if (token == null) {
            sender.sendMessage(ColorUtil.format("&cToken '" + tokenId + "' not found!"));
            return;
        }
        
        // PREVENT ASSIGNING RARITY TO ADMIN TOKEN
        if ("admin".equals(tokenId)) {
            // Because this runs after the lookup, an "admin" id only reaches this message when the
            // token manager has a token with that id.
            sender.sendMessage(ColorUtil.format("&cAdmin Token cannot be assigned a rarity!"));
            return;
        }
        
        // The rarity key must already exist; assign never creates a rarity.
        if (!rarityManager.getRarityKeys().contains(rarityKey)) {
            sender.sendMessage(ColorUtil.format("&cRarity '" + rarityKey + "' not found!"));
            return;
        }
        
        // The success message uses the token's name, not the id that was typed.
        rarityManager.assignTokenRarity(tokenId, rarityKey);
        sender.sendMessage(ColorUtil.format("&aSuccessfully assigned " + token.getName() + " to rarity: " + rarityKey));
    }
    
    private void handleStatsCommand(CommandSender sender) {
        // The manager returns one text block, and each newline-separated line is sent as its own
        // gray message.
        String stats = rarityManager.getRarityStats();
        String[] lines = stats.split("\n");
        for (String line : lines) {
            sender.sendMessage(ColorUtil.format("&7" + line));
        }
    }
    
    private void handleReloadCommand(CommandSender sender) {
        // Reloads through the cached manager; the confirmation is sent after reload returns.
        rarityManager.reload();
        sender.sendMessage(ColorUtil.format("&aRarity configuration reloaded!"));
    }
    
    private void handleTestCommand(CommandSender sender, String amountStr) {
        try {
            int amount = Integer.parseInt(amountStr);
            // Caps the sample at 1000 draws, so a single command does at most 1000 calls to
            // getRandomTokenByRarity.
            if (amount <= 0 || amount > 1000) {
                sender.sendMessage(ColorUtil.format("&cAmount must be between 1 and 1000!"));
                return;
            }
            
            sender.sendMessage(ColorUtil.format("&6&lTesting rarity distribution with " + amount + " spins..."));
            
            // Test rarity distribution
            Map<String, Integer> results = new HashMap<>();
            for (int i = 0; i < amount; i++) {
                MobToken token = rarityManager.getRandomTokenByRarity();
                // Draws that return no token are left out of the counts but still part of the
                // amount, so the shown percentages can add up to less than 100.
                if (token != null) {
                    TokenRarity rarity = rarityManager.getTokenRarity(token.getId());
                    // Results are grouped by display name, so two rarities with the same display
                    // name share one row, and a token with no rarity is counted under "Unknown".
                    String rarityName = rarity != null ? rarity.getDisplayName() : "Unknown";
                    results.put(rarityName, results.getOrDefault(rarityName, 0) + 1);
                }
            }
            
            sender.sendMessage(ColorUtil.format("&6&lResults:"));
            // The rows come from a HashMap, so their order is not fixed between runs.
            for (Map.Entry<String, Integer> entry : results.entrySet()) {
                // The division is in floating point; for example 250 hits out of 1000 draws gives
                // 25.0 and prints as "25.0%".
                double percentage = (entry.getValue() * 100.0) / amount;
                sender.sendMessage(ColorUtil.format(String.format(
                    "&7- &f%s: &e%d &7(%.1f%%)", 
                    entry.getKey(), 
                    entry.getValue(), 
                    percentage
                )));
            }
            
        } catch (NumberFormatException e) {
            // Also reached for whole numbers too large for an int, such as "99999999999", since
            // parseInt throws for them.
            sender.sendMessage(ColorUtil.format("&cInvalid amount! Must be a number."));
        }
    }
}
