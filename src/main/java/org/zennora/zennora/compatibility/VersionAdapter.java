/*
 * Reads the server's Minecraft version from Bukkit, tests it against the supported range, and
 * sends action-bar text through the Spigot chat API.
 */
package org.zennora.zennora.compatibility;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VersionAdapter {

    // "1.20.4-R0.1-SNAPSHOT" -> "1.20.4"
    public static String getServerVersion() {
        return Bukkit.getBukkitVersion().split("-")[0];
    }

    // Supported: 1.20.1 through 1.21.4
    public static boolean isVersionSupported() {
        String[] parts = getServerVersion().split("\\.");
        try {
            // Only the minor and patch numbers are compared. A missing minor part or a non-numeric
            // part throws and counts as unsupported. For example, 1.20 gets patch 0 and fails,
            // 1.21 passes, and 1.21.5 fails.
            int minor = Integer.parseInt(parts[1]);
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            if (minor == 20) return patch >= 1;
            if (minor == 21) return patch <= 4;
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void sendActionBar(Player player, String message) {
        // fromLegacyText turns the message's legacy section-sign colour codes into chat
        // components.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }
}
