// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    /**
     * Bukkit's event also holds a respawn location.
     */
    public PlayerRespawnEvent(Player respawnPlayer) { super(respawnPlayer); }
}
