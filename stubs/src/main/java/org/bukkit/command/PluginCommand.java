// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public CommandExecutor getExecutor() { return executor == null ? owner : executor; }
    public void setTabCompleter(TabCompleter c) { completer = c; }
    public TabCompleter getTabCompleter() { return completer; }
    /**
     * Skips Bukkit's check that the owning plugin is enabled, and does not wrap executor
     * exceptions in CommandException.
     */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean ok = getExecutor().onCommand(sender, this, label, args);
        if (!ok && !usage.isEmpty()) for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }
}
