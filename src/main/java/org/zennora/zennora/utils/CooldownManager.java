/*
 * Keeps cooldown expiry times per player and per token in two separate maps, one for primary and
 * one for secondary abilities. Setting a cooldown stores an absolute expiry time in milliseconds
 * and starts the countdown bar in ActionBarManager. Queries compare the current time with that
 * expiry and remove expired entries as they find them, so nothing has to sweep the maps. A
 * per-player toggle on the plugin stops cooldowns from being recorded and makes the isOn checks
 * report false. Clearing cancels the countdown bar and shows a confirmation for 60 ticks.
 */
package org.zennora.zennora.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class CooldownManager {
    private final XTokenSMP plugin;
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    private final Map<UUID, Map<String, Long>> secondaryCooldowns = new HashMap<>();

    public CooldownManager(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    public void setCooldown(Player player, MobToken token) {
        // Check if cooldown is toggled
        if (plugin.hasCooldownToggled(player.getUniqueId())) {
            return; // Don't set cooldown if toggled
        }

        UUID playerUUID = player.getUniqueId();
        String tokenId = token.getId();
        int cooldownSeconds = token.getCooldown();
        // The 1000L keeps the multiplication in long arithmetic; a 30 second cooldown stores now +
        // 30000 ms.
        long cooldownTime = System.currentTimeMillis() + (cooldownSeconds * 1000L);

        // A second call for the same token overwrites the expiry, which restarts the cooldown from
        // now.
        cooldowns.computeIfAbsent(playerUUID, k -> new HashMap<>());
        cooldowns.get(playerUUID).put(tokenId, cooldownTime);

        // Start action bar display
        plugin.getActionBarManager().startCooldownDisplay(player, token, cooldownSeconds);
    }

    public boolean isOnCooldown(Player player, MobToken token) {
        // If cooldown is toggled, always return false
        if (plugin.hasCooldownToggled(player.getUniqueId())) {
            return false;
        }

        UUID playerUUID = player.getUniqueId();
        String tokenId = token.getId();

        if (!cooldowns.containsKey(playerUUID)) return false;

        Map<String, Long> playerCooldowns = cooldowns.get(playerUUID);
        if (!playerCooldowns.containsKey(tokenId)) return false;

        long cooldownTime = playerCooldowns.get(tokenId);
        // The expiry instant counts as finished; removing the entry here keeps the map from
        // growing with stale tokens.
        if (System.currentTimeMillis() >= cooldownTime) {
            playerCooldowns.remove(tokenId);
            return false;
        }

        return true;
    }

    /**
     * Unlike isOnCooldown this ignores the toggle, so an entry recorded before the toggle is still
     * reported.
     */
    public int getRemainingCooldown(Player player, MobToken token) {
        UUID playerUUID = player.getUniqueId();
        String tokenId = token.getId();

        if (!cooldowns.containsKey(playerUUID)) return 0;

        Map<String, Long> playerCooldowns = cooldowns.get(playerUUID);
        if (!playerCooldowns.containsKey(tokenId)) return 0;

        long cooldownTime = playerCooldowns.get(tokenId);
        long currentTime = System.currentTimeMillis();

        if (currentTime >= cooldownTime) {
            playerCooldowns.remove(tokenId);
            return 0;
        }

        // Rounds up so an active cooldown never reports 0: 1200 ms left gives 2, and 1 ms left
        // gives 1.
        return (int) Math.ceil((cooldownTime - currentTime) / 1000.0);
    }

    /**
     * Drops both the primary and the secondary maps for the player in one step.
     */
    public void clearCooldowns(Player player) {
        cooldowns.remove(player.getUniqueId());
        secondaryCooldowns.remove(player.getUniqueId());

        // Cancel any active cooldown display
        plugin.getActionBarManager().cancelCooldownDisplay(player.getUniqueId());

        // Send a temporary confirmation message
        plugin.getActionBarManager().sendTemporaryActionBar(player,
                ColorUtil.format("&a&lAll cooldowns cleared!"), 60);
    }

    /**
     * Only touches primary cooldowns, and does nothing at all if the player has never had one
     * recorded. The countdown bar is cancelled whichever token it was showing.
     */
    public void clearCooldown(Player player, MobToken token) {
        UUID playerUUID = player.getUniqueId();
        String tokenId = token.getId();

        if (cooldowns.containsKey(playerUUID)) {
            cooldowns.get(playerUUID).remove(tokenId);

            // Cancel any active cooldown display for this player
            plugin.getActionBarManager().cancelCooldownDisplay(playerUUID);

            // Send a temporary message
            plugin.getActionBarManager().sendTemporaryActionBar(player,
                    ColorUtil.format("&a&lCooldown cleared for &f" + token.getName() + "&a!"), 60);
        }
    }

    public void setSecondaryCooldown(Player player, MobToken token) {
        // Check if cooldown is toggled
        if (plugin.hasCooldownToggled(player.getUniqueId())) {
            return; // Don't set cooldown if toggled
        }

        UUID playerUUID = player.getUniqueId();
        // The suffix gives secondary entries their own keys, distinct from primary token ids.
        String tokenId = token.getId() + "_secondary";
        int cooldownSeconds = token.getSecondaryCooldown();
        long cooldownTime = System.currentTimeMillis() + (cooldownSeconds * 1000L);

        secondaryCooldowns.computeIfAbsent(playerUUID, k -> new HashMap<>());
        secondaryCooldowns.get(playerUUID).put(tokenId, cooldownTime);

        // Start action bar display for secondary cooldown
        plugin.getActionBarManager().startCooldownDisplay(player, token, cooldownSeconds);
    }

    public boolean isOnSecondaryCooldown(Player player, MobToken token) {
        // If cooldown is toggled, always return false
        if (plugin.hasCooldownToggled(player.getUniqueId())) {
            return false;
        }

        UUID playerUUID = player.getUniqueId();
        String tokenId = token.getId() + "_secondary";

        if (!secondaryCooldowns.containsKey(playerUUID)) return false;

        Map<String, Long> playerCooldowns = secondaryCooldowns.get(playerUUID);
        if (!playerCooldowns.containsKey(tokenId)) return false;

        long cooldownTime = playerCooldowns.get(tokenId);
        if (System.currentTimeMillis() >= cooldownTime) {
            playerCooldowns.remove(tokenId);
            return false;
        }

        return true;
    }

    public int getRemainingSecondaryCooldown(Player player, MobToken token) {
        UUID playerUUID = player.getUniqueId();
        String tokenId = token.getId() + "_secondary";

        if (!secondaryCooldowns.containsKey(playerUUID)) return 0;

        Map<String, Long> playerCooldowns = secondaryCooldowns.get(playerUUID);
        if (!playerCooldowns.containsKey(tokenId)) return 0;

        long cooldownTime = playerCooldowns.get(tokenId);
        long currentTime = System.currentTimeMillis();

        if (currentTime >= cooldownTime) {
            playerCooldowns.remove(tokenId);
            return 0;
        }

        // Same rounding as the primary version: 1200 ms left reports 2 seconds.
        return (int) Math.ceil((cooldownTime - currentTime) / 1000.0);
    }
}
