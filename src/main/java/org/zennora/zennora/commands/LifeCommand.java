/*
 * Handles the /token subcommands for the life system: showing a player's own lives, giving lives
 * to another player, setting lives as an admin, toggling the life action bar, sending a test
 * action bar and unbanning a player. The config check in onCommand runs first and blocks every
 * subcommand when the life system is off. onCommand then routes on the first argument to one
 * private handler per subcommand. The handlers check the sender type, permissions and arguments
 * themselves and leave the stored counts, transfers, display toggles and unbanning to the plugin's
 * life manager. Every path returns true, so Bukkit never prints its own usage text.
 */
package org.zennora.zennora.commands;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

public class LifeCommand implements CommandExecutor {
    
    /**
     * Used only to reach the config manager and the life manager on each call, so the current
     * managers are always read at the time of the command.
     */
    private final XTokenSMP plugin;
    
    public LifeCommand(XTokenSMP plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check if life system is enabled for any /token command
        if (!plugin.getConfigManager().isLifeSystemEnabled()) {
            sender.sendMessage(ColorUtil.format("&c&lLife System Disabled! &7The life system is currently disabled in the config."));
            // Because this check comes before argument parsing, admin subcommands such as unban
            // are also blocked while the life system is disabled.
            return true;
        }
        
        // A bare /token only prints help; nothing is read from the life manager.
        if (args.length == 0) {
            sender.sendMessage(ColorUtil.format("&c&lLife System Commands:"));
            sender.sendMessage(ColorUtil.format("&7/token life &f- Show your current life"));
            sender.sendMessage(ColorUtil.format("&7/token life give <player> <amount> &f- Give life to another player"));
            sender.sendMessage(ColorUtil.format("&7/token togglelife &f- Toggle life actionbar"));
            
            // The admin lines are only hidden here, so each admin handler repeats its own
            // permission check.
            if (sender.hasPermission("xtokensmp.admin")) {
                sender.sendMessage(ColorUtil.format("&c&lAdmin Commands:"));
                sender.sendMessage(ColorUtil.format("&7/token life set <player> <amount> &f- Set player's life"));
                sender.sendMessage(ColorUtil.format("&7/token unban <player> &f- Unban a player"));
            }
            
            return true;
        }
        
        // Only the subcommand word is lowercased; player names and amounts in later arguments keep
        // their case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "life":
                return handleLifeCommand(sender, args);
            case "togglelife":
                return handleToggleLife(sender);
            // This subcommand works but is not listed in the help text above.
            case "testactionbar":
                return handleTestActionBar(sender);
            case "unban":
                return handleUnbanCommand(sender, args);
            default:
                sender.sendMessage(ColorUtil.format("&cUnknown command. Use /token life for help."));
                return true;
        }
    }
    
    /**
     * args[0] is always "life" here, so args[1] is the action, args[2] the player name and args[3]
     * the amount; for example "/token life give Steve 2" reaches handleGiveLife with "Steve" and
     * "2".
     */
    private boolean handleLifeCommand(CommandSender sender, String[] args) {
        // /token life - Show own life
        if (args.length == 1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtil.format("&cOnly players can check their lives!"));
                return true;
            }
            
            Player player = (Player) sender;
            // Lives are looked up by UUID, so the count follows the account and not the current
            // name.
            int currentLives = plugin.getLifeManager().getPlayerLives(player.getUniqueId());
            
            player.sendMessage(ColorUtil.format("&b&lLife Status:"));
            player.sendMessage(ColorUtil.format("&7Current Token Lives: &c❤ &f" + currentLives));
            return true;
        }
        
        // /token life give <player> <amount>
        if (args.length == 2 && args[1].equalsIgnoreCase("give")) {
            // Only the two-argument form prints usage; "/token life give Steve" has three
            // arguments, matches no branch and falls through to the invalid-command message.
            sender.sendMessage(ColorUtil.format("&cUsage: /token life give <player> <amount>"));
            return true;
        }
        
        // /token life set <player> <amount> (admin only)
        if (args.length == 2 && args[1].equalsIgnoreCase("set")) {
            sender.sendMessage(ColorUtil.format("&cUsage: /token life set <player> <amount>"));
            return true;
        }
        
        // Handle give command with all arguments
        if (args.length == 4 && args[1].equalsIgnoreCase("give")) {
            return handleGiveLife(sender, args[2], args[3]);
        }
        
        // Handle set command with all arguments (admin)
        if (args.length == 4 && args[1].equalsIgnoreCase("set")) {
            // The set branch does not check permission itself; handleSetLife does.
            return handleSetLife(sender, args[2], args[3]);
        }
        
        sender.sendMessage(ColorUtil.format("&cInvalid life command. Use /token life for help."));
        return true;
    }
    
    /**
     * Checks run in a fixed order: sender is a player, target is online, target is not the giver,
     * amount parses and is positive, giver has enough lives. The first failure sends a message and
     * stops, and only after all of them pass is the transfer attempted.
     */
    private boolean handleGiveLife(CommandSender sender, String targetName, String amountStr) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.format("&cOnly players can give lives!"));
            return true;
        }
        
        Player giver = (Player) sender;
        // Bukkit.getPlayer resolves only online players, so an offline target cannot receive
        // lives.
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            giver.sendMessage(ColorUtil.format("&f&lxTokenSMP &cPlayer &f" + targetName + " &cis not online!"));
            return true;
        }
        
        if (target.equals(giver)) {
            giver.sendMessage(ColorUtil.format("&f&lxTokenSMP &cYou cannot give lives to yourself!"));
            return true;
        }
        
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            // Zero and negative amounts are refused here, so "-2" can never take lives from the
            // target.
            if (amount <= 0) {
                giver.sendMessage(ColorUtil.format("&f&lxTokenSMP &cAmount must be a positive number!"));
                return true;
            }
        } catch (NumberFormatException e) {
            giver.sendMessage(ColorUtil.format("&f&lxTokenSMP &cInvalid amount: " + amountStr));
            return true;
        }
        
        // Check if giver has enough lives
        int giverLives = plugin.getLifeManager().getPlayerLives(giver.getUniqueId());
        // For example, a giver with 3 lives asking to give 5 is refused here and keeps 3; giving
        // exactly 3 is allowed and can leave the giver at 0.
        if (giverLives < amount) {
            giver.sendMessage(ColorUtil.format("&f&lxTokenSMP &cYou don't have enough lives! You have: &f" + giverLives));
            return true;
        }
        
        // Attempt transfer
        boolean success = plugin.getLifeManager().transferLives(giver.getUniqueId(), target.getUniqueId(), amount);
        
        // The life manager decides whether the transfer succeeds; on failure neither player's
        // count is reported and only the giver is told.
        if (success) {
            giver.sendMessage(ColorUtil.format("&a&lSuccess! &7You gave &f" + amount + " &7lives to &f" + target.getName()));
            target.sendMessage(ColorUtil.format("&a&lReceived! &f" + giver.getName() + " &7gave you &f" + amount + " &7lives!"));
            
            // Show new life counts
            int giverNewLives = plugin.getLifeManager().getPlayerLives(giver.getUniqueId());
            // The new counts are read back from the manager instead of being computed from the
            // amount, so the messages show whatever the manager stored.
            int targetNewLives = plugin.getLifeManager().getPlayerLives(target.getUniqueId());
            
            giver.sendMessage(ColorUtil.format("&7Your lives: &f" + giverNewLives));
            target.sendMessage(ColorUtil.format("&7Your lives: &f" + targetNewLives));
        } else {
            giver.sendMessage(ColorUtil.format("&cFailed to transfer lives!"));
        }
        
        return true;
    }
    
    /**
     * Any sender with the admin permission, including the console, may set lives; unlike give,
     * there is no player-only check.
     */
    private boolean handleSetLife(CommandSender sender, String targetName, String amountStr) {
        if (!sender.hasPermission("xtokensmp.admin")) {
            sender.sendMessage(ColorUtil.format("&cYou don't have permission to set lives!"));
            return true;
        }
        
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ColorUtil.format("&cPlayer &f" + targetName + " &cis not online!"));
            return true;
        }
        
        int amount;
        try {
            amount = Integer.parseInt(amountStr);
            // Zero is accepted, unlike in give, so an admin can set a player to 0 lives.
            if (amount < 0) {
                sender.sendMessage(ColorUtil.format("&cAmount cannot be negative!"));
                return true;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ColorUtil.format("&cInvalid amount: " + amountStr));
            return true;
        }
        
        // The value replaces the stored count; it is not added to it.
        plugin.getLifeManager().setPlayerLives(target.getUniqueId(), amount);
        sender.sendMessage(ColorUtil.format("&a&lSuccess! &7Set &f" + target.getName() + "'s &7lives to &f" + amount));
        target.sendMessage(ColorUtil.format("&b&lLife Update! &7Your lives have been set to &f" + amount + " &7by an admin."));
        
        return true;
    }
    
    /**
     * Only checks that the sender is a player; the toggle and any feedback message come from the
     * life manager.
     */
    private boolean handleToggleLife(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.format("&cOnly players can toggle life actionbar!"));
            return true;
        }
        
        Player player = (Player) sender;
        plugin.getLifeManager().toggleLifeDisplay(player);
        return true;
    }
    
    /**
     * The permission check runs before the argument count, so a sender without permission gets the
     * permission message even with wrong arguments.
     */
    private boolean handleUnbanCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("xtokensmp.admin")) {
            sender.sendMessage(ColorUtil.format("&cYou don't have permission to unban players!"));
            return true;
        }
        
        // Here args[0] is "unban", so exactly one player name must follow.
        if (args.length != 2) { // /token unban <player>
            sender.sendMessage(ColorUtil.format("&cUsage: /token unban <player>"));
            return true;
        }
        
        // The name is used as typed and checked against the name ban list; no UUID lookup is done.
        String playerName = args[1];
        
        // Check if player is currently banned
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        // Names not on the list stop here, so the life manager's unbanPlayer is only called for
        // names that are banned.
        if (!banList.isBanned(playerName)) {
            sender.sendMessage(ColorUtil.format("&c&lError! &f" + playerName + " &7is not currently banned."));
            return true;
        }
        
        // Unban player
        plugin.getLifeManager().unbanPlayer(playerName);
        
        // Verify unban success
        if (!banList.isBanned(playerName)) {
            // Give 1 life when unbanned
            Player unbannedPlayer = Bukkit.getPlayer(playerName);
            // A just-unbanned player is normally offline, so this branch runs only when someone
            // with that name is online; they are then set to exactly 1 life, whatever they had
            // before.
            if (unbannedPlayer != null) {
                plugin.getLifeManager().setPlayerLives(unbannedPlayer.getUniqueId(), 1);
                sender.sendMessage(ColorUtil.format("&a&lSuccess! &f" + playerName + " &7has been unbanned and given 1 life."));
            } else {
                sender.sendMessage(ColorUtil.format("&a&lSuccess! &f" + playerName + " &7has been unbanned. They will get 1 life when they join."));
            }
        } else {
            // Reached when the name is still on the ban list after unbanPlayer returns.
            sender.sendMessage(ColorUtil.format("&c&lError! &7Failed to unban &f" + playerName + "&7. Please check server logs."));
        }
        
        return true;
    }
    
    /**
    * Test command for action bar functionality
    */
    private boolean handleTestActionBar(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.format("&cOnly players can test action bar!"));
            return true;
        }
        
        Player player = (Player) sender;
        
        //No permission checks - anyone can test their own action bar
        // This just sends a test message to verify actionbar is working
        plugin.getLifeManager().sendTestActionBar(player);
        
        // This confirmation is sent whatever the life manager did, so it does not prove the action
        // bar appeared.
        player.sendMessage(ColorUtil.format("&a&lAction bar test sent! Check above your hotbar."));
        return true;
    }
}
