// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

import java.util.Date;

public interface BanList {
    enum Type { NAME }
    Object addBan(String target, String reason, Date expires, String source);
    boolean isBanned(String target);
    void pardon(String target);
}
