// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event;

public interface Listener {
}
