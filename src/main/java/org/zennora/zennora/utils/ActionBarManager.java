/*
 * Shows two kinds of per-player action-bar text through the server scheduler: a countdown bar for
 * a token cooldown, redrawn twice a second, and a life counter, redrawn once a second. Each player
 * has at most one of each, held in two maps keyed by player UUID, and starting either one cancels
 * that player's previous one first. Temporary messages pause the countdown bar so its next redraw
 * does not overwrite them, then resume it after a delay. The countdown works out remaining time
 * from the wall clock at its start, so pausing never lengthens a cooldown.
 */
package org.zennora.zennora.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.compatibility.VersionAdapter;
import org.zennora.zennora.tokens.MobToken;

public class ActionBarManager {
    private final XTokenSMP plugin;
    /**
     * One running countdown per player; entries leave the map on cancel, on completion, or when
     * the task sees the player offline.
     */
    private final Map<UUID, CooldownDisplay> activeCooldowns = new HashMap<>();
    private final Map<UUID, BukkitTask> lifeDisplayTasks = new HashMap<>();

    public ActionBarManager(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    public void startCooldownDisplay(Player player, MobToken token, int durationSeconds) {
        if (player == null || !player.isOnline()) return;

        // Without this an older task would keep running and the two would take turns overwriting
        // the same action bar. Primary and secondary cooldowns both come through here, so starting
        // one replaces the other's bar.
        cancelCooldownDisplay(player.getUniqueId());

        CooldownDisplay display = new CooldownDisplay(player, token, durationSeconds);
        activeCooldowns.put(player.getUniqueId(), display);
        display.start();
    }

    public void cancelCooldownDisplay(UUID playerUUID) {
        CooldownDisplay display = activeCooldowns.get(playerUUID);
        if (display != null) {
            display.cancel();
            activeCooldowns.remove(playerUUID);
        }
    }

    /**
     * durationTicks is in server ticks at 20 per second, so the 60 used by CooldownManager shows
     * the message for about 3 seconds.
     */
    public void sendTemporaryActionBar(Player player, String message, int durationTicks) {
        if (player == null || !player.isOnline()) return;

        // Pause existing cooldown display if any
        CooldownDisplay existingDisplay = activeCooldowns.get(player.getUniqueId());
        if (existingDisplay != null) {
            existingDisplay.pause();
        }

        // Send the temporary message using version adapter
        VersionAdapter.sendActionBar(player, message);

        // Schedule to restore the cooldown display after duration
        new BukkitRunnable() {
            // The display captured here is the one present when the message was sent; if it was
            // replaced meanwhile, cancelCooldownDisplay cancelled it, so the isCancelled check
            // stops it from being resumed.
            @Override
            public void run() {
                if (existingDisplay != null && !existingDisplay.isCancelled()) {
                    existingDisplay.resume();
                }
            }
        }.runTaskLater(plugin, durationTicks);
    }

    /**
     * Runs at once and then every 20 ticks; while the player has the action bar disabled the task
     * stays scheduled but sends nothing.
     */
    public void startLifeDisplay(Player player) {
        UUID playerId = player.getUniqueId();

        // Cancel any existing task
        stopLifeDisplay(player);

        // Create a new repeating task
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stopLifeDisplay(player);
                return;
            }

            // Check if action bar is enabled for this player
            if (!plugin.getLifeManager().isActionBarEnabled(playerId)) {
                return;
            }

            int currentLife = plugin.getLifeManager().getCurrentLife(player);
            // %currentlife% is the only placeholder filled in, and the default below applies when
            // the config key is absent.
            String configMessage = plugin.getConfig().getString("life-system.actionbar-message", "&b&lLife &c❤ &7%currentlife%");

            // Replace placeholder with actual life value
            String message = configMessage.replace("%currentlife%", String.valueOf(currentLife));

            // Send action bar using version adapter
            try {
                // If the adapter throws, the same formatted text goes out through the Spigot chat
                // API as an action bar instead.
                VersionAdapter.sendActionBar(player, ColorUtil.format(message));
            } catch (Exception e) {
                // Fallback to standard method if version adapter fails
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(ColorUtil.format(message)));
            }

        }, 0L, 20L); // Run every second (20 ticks)

        lifeDisplayTasks.put(playerId, task);
    }

    /**
     * Does nothing when the player has no life task.
     */
    public void stopLifeDisplay(Player player) {
        UUID playerId = player.getUniqueId();
        if (lifeDisplayTasks.containsKey(playerId)) {
            BukkitTask task = lifeDisplayTasks.get(playerId);
            task.cancel();
            lifeDisplayTasks.remove(playerId);
        }
    }

    /**
     * Self-scheduling repeating task that draws one countdown, then removes its own entry from
     * activeCooldowns when it finishes or the player leaves.
     */
    private class CooldownDisplay extends BukkitRunnable {
        private final Player player;
        private final MobToken token;
        private final int totalDuration;
        private int remainingSeconds;
        private boolean paused = false;
        private final long startTime;

        public CooldownDisplay(Player player, MobToken token, int durationSeconds) {
            this.player = player;
            this.token = token;
            this.totalDuration = durationSeconds;
            this.remainingSeconds = durationSeconds;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            if (!player.isOnline()) {
                cancel();
                activeCooldowns.remove(player.getUniqueId());
                return;
            }

            if (paused) {
                return;
            }

            // Integer division drops the fraction: with a 30 second total and 12.7 s elapsed,
            // elapsedTime is 12 and 18 seconds remain.
            long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
            remainingSeconds = totalDuration - (int) elapsedTime;

            // The completion message is sent once, and cancelling here ends the redraws.
            if (remainingSeconds <= 0) {
                // Cooldown finished
                String completeMessage = ColorUtil.format("&a&lCooldown Complete! &f" + token.getName() + " is ready!");
                VersionAdapter.sendActionBar(player, completeMessage);
                cancel();
                activeCooldowns.remove(player.getUniqueId());
                return;
            }

            // Generate visual cooldown bar
            String actionBar = generateCooldownBar();
            VersionAdapter.sendActionBar(player, actionBar);
        }

        private String generateCooldownBar() {
            int totalSquares = 10;
            double remainingRatio = (double) remainingSeconds / totalDuration;
            // Rounding up keeps at least one square lit while time remains: 18 of 30 seconds gives
            // ratio 0.6, ceil(6.0) = 6 filled and 4 empty, coloured yellow since 0.6 is not above
            // 0.6.
            int filledSquares = (int) Math.ceil(remainingRatio * totalSquares);

            // Caps the count at 10 if the ratio ever exceeds 1.
            if (filledSquares > totalSquares) filledSquares = totalSquares;

            int emptySquares = totalSquares - filledSquares;

            StringBuilder bar = new StringBuilder();

            // Determine colors based on remaining time
            String blockColor;
            if (remainingRatio <= 0.3) {
                blockColor = "&c"; // Red for last 30%
            } else if (remainingRatio <= 0.6) {
                blockColor = "&e"; // Yellow between 30% and 60%
            } else {
                blockColor = "&a"; // Green for over 60%
            }

            // Add pulsing effect for very low cooldowns
            boolean shouldPulse = remainingRatio <= 0.2;
            // Flips every 500 ms between two reds; while pulsing, every filled square uses the
            // pulse colour and blockColor goes unused.
            boolean pulseState = shouldPulse && (System.currentTimeMillis() / 500 % 2 == 0);
            String pulseColor = pulseState ? "&c" : "&4";

            // Generate filled squares with color
            for (int i = 0; i < filledSquares; i++) {
                if (shouldPulse) {
                    bar.append(pulseColor).append("■");
                } else {
                    bar.append(blockColor).append("■");
                }
            }

            // Generate empty squares (dark gray)
            for (int i = 0; i < emptySquares; i++) {
                bar.append("&8■");
            }

            // Add time display
            String formattedTime;
            // For example, 75 seconds shows as "1:15" and 45 as "45s".
            if (remainingSeconds >= 60) {
                int minutes = remainingSeconds / 60;
                int seconds = remainingSeconds % 60;
                formattedTime = String.format("%d:%02d", minutes, seconds);
            } else {
                formattedTime = String.format("%ds", remainingSeconds);
            }

            return ColorUtil.format(bar.toString() + " &f- &e" + formattedTime);
        }

        /**
         * Only stops drawing; the offline check still runs and the remaining time keeps falling
         * because it is computed from startTime.
         */
        public void pause() {
            this.paused = true;
        }

        public void resume() {
            this.paused = false;
        }

        /**
         * First run at once, then every 10 ticks (half a second), which matches the 500 ms pulse
         * period.
         */
        public void start() {
            runTaskTimer(plugin, 0L, 10L); // Update every 0.5 seconds
        }
    }
}
