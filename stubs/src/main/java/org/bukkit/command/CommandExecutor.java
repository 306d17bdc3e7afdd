// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
