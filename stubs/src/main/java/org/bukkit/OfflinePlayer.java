// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean op);
    boolean isBanned();
    boolean hasPlayedBefore();
}
