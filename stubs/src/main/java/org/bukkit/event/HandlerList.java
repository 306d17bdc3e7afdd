// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event;

import java.util.ArrayList;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.standin.StandInPluginManager;

/** Listeners live in one registry of the server's plugin manager; these statics reach it. */
public final class HandlerList {
    /**
     * Private here; in Bukkit each event class creates one.
     */
    private HandlerList() {}
    private static StandInPluginManager pm() { return (StandInPluginManager) Bukkit.getPluginManager(); }
    public static void unregisterAll(Listener listener) { pm().unregister(r -> r.getListener() == listener); }
    public static void unregisterAll(Plugin plugin) { pm().unregister(r -> r.getPlugin() == plugin); }
    public static void unregisterAll() { pm().unregister(r -> true); }
    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) { return pm().registered(r -> r.getPlugin() == plugin); }
}
