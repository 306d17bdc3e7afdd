// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.command;

import java.util.*;

public abstract class Command {
    private final String name;
    protected String description = "", usage = "";
    protected List<String> aliases = new ArrayList<>();
    private String permission;
    protected Command(String name) { this.name = name; this.usage = "/" + name; }
    public String getName() { return name; }
    /**
     * Always gives the name here; Bukkit keeps a separate label that setLabel can change.
     */
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public Command setDescription(String d) { description = d; return this; }
    public Command setUsage(String u) { usage = u; return this; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }
    public void setPermission(String p) { permission = p; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
