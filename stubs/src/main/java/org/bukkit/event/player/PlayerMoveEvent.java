// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private Location from, to;
    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
    public Location getFrom() { return from; }
    public void setFrom(Location l) { from = l; }
    public Location getTo() { return to; }
    /**
     * Accepts null here; Bukkit rejects a null location or world.
     */
    public void setTo(Location l) { to = l; }
}
