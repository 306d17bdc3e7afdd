// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String permission);
    boolean isPermissionSet(String permission);
    Spigot spigot();
    class Spigot {
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
