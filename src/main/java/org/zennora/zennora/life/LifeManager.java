package org.zennora.zennora.life;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Keeps each player's life count and action-bar toggle in memory, keyed by UUID, and mirrors both
 * maps to lives.yml. Every setter below rewrites the whole file, so the file stays in step with
 * memory after each change.
 */
public class LifeManager {

    private final XTokenSMP plugin;
    private final Map<UUID, Integer> playerLives;
    private final Map<UUID, Boolean> actionBarToggle;
    private File lifeDataFile;
    private FileConfiguration lifeData;
    private String actionBarMessage;
    private LifeItemManager lifeItemManager;

    public LifeManager(XTokenSMP plugin) {
        this.plugin = plugin;
        this.playerLives = new HashMap<>();
        this.actionBarToggle = new HashMap<>();
        // %currentlife% is replaced with the player's life count each time the bar is drawn, and &
        // colour codes are translated afterwards.
        this.actionBarMessage = plugin.getConfig().getString("life-system.actionbar-message", "&b&lLife &c❤ &7%currentlife%");
        this.lifeItemManager = new LifeItemManager(plugin);
        loadLifeData();
    }

    private void loadLifeData() {
        lifeDataFile = new File(plugin.getDataFolder(), "lives.yml");
        if (!lifeDataFile.exists()) {
            try {
                lifeDataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create lives.yml", e);
            }
        }

        // A freshly created empty file loads as an empty configuration, so the sections below are
        // just absent.
        lifeData = YamlConfiguration.loadConfiguration(lifeDataFile);

        // Load player lives
        if (lifeData.contains("lives")) {
            // Keys that are not UUIDs are logged and skipped in memory. They stay in lifeData, so
            // the next save writes them back unchanged.
            for (String uuidString : lifeData.getConfigurationSection("lives").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    int lives = lifeData.getInt("lives." + uuidString);
                    playerLives.put(uuid, lives);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in lives.yml: " + uuidString);
                }
            }
        }

        // Load action bar toggle states
        if (lifeData.contains("actionbar-toggle")) {
            for (String uuidString : lifeData.getConfigurationSection("actionbar-toggle").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    boolean toggle = lifeData.getBoolean("actionbar-toggle." + uuidString, true);
                    actionBarToggle.put(uuid, toggle);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in actionbar-toggle: " + uuidString);
                }
            }
        }
    }

    /**
     * Only writes entries that exist in the maps. Keys already in lifeData are kept, because the
     * same configuration object is reused.
     */
    public void saveLifeData() {
        // Save player lives
        for (Map.Entry<UUID, Integer> entry : playerLives.entrySet()) {
            lifeData.set("lives." + entry.getKey().toString(), entry.getValue());
        }

        // Save action bar toggle states
        for (Map.Entry<UUID, Boolean> entry : actionBarToggle.entrySet()) {
            lifeData.set("actionbar-toggle." + entry.getKey().toString(), entry.getValue());
        }

        try {
            lifeData.save(lifeDataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save lives.yml", e);
        }
    }

    public int getPlayerLives(UUID uuid) {
        // Unknown players read as 10 without being stored, so a lookup alone never adds an entry.
        return playerLives.getOrDefault(uuid, 10); // Default 10 lives
    }

    public void setPlayerLives(UUID uuid, int lives) {
        // Clamps at 0 but never bans. Callers that need a ban at 0 must check the result
        // themselves.
        playerLives.put(uuid, Math.max(0, lives)); // Can't be negative
        saveLifeData();
    }

    public void addPlayerLives(UUID uuid, int amount) {
        int currentLives = getPlayerLives(uuid);
        setPlayerLives(uuid, currentLives + amount);
    }

    public void removePlayerLives(UUID uuid, int amount) {
        int currentLives = getPlayerLives(uuid);
        int newLives = Math.max(0, currentLives - amount);
        setPlayerLives(uuid, newLives);

        // If player has 0 lives, ban them
        if (newLives <= 0) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                banPlayerForNoLives(player);
            }
        }
    }

    public boolean isActionBarEnabled(UUID uuid) {
        return actionBarToggle.getOrDefault(uuid, true); // Default enabled
    }

    public void toggleActionBar(UUID uuid) {
        boolean current = isActionBarEnabled(uuid);
        actionBarToggle.put(uuid, !current);
        saveLifeData();
    }

    public void handlePlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();

        // Initialize player if first time
        if (!playerLives.containsKey(uuid)) {
            playerLives.put(uuid, 10); // Default 10 lives
            saveLifeData();
        }

        // Check if player should be banned
        if (getPlayerLives(uuid) <= 0) {
            banPlayerForNoLives(player);
        }
    }

    public void handlePlayerKill(Player killer, Player victim) {
        UUID victimUUID = victim.getUniqueId();
        // Snapshot of where the victim died, used for both the Life item and the Revive Card.
        Location deathLocation = victim.getLocation().clone();

        // Drop life item at death location
        lifeItemManager.dropLifeItemAtLocation(deathLocation);

        // Remove one life from victim (the ban at 0 follows below, at the death location)
        setPlayerLives(victimUUID, getPlayerLives(victimUUID) - 1);

        // Send messages
        if (getPlayerLives(victimUUID) <= 0) {
            killer.sendMessage(ColorUtil.format("&a&lKill! &7A Life item and &c&lRevive Card &7were dropped at the victim's location."));
            victim.sendMessage(ColorUtil.format("&c&l- 1 Life! &7You are now banned. A Life item and &c&lRevive Card &7were dropped at your death location."));
        } else {
            killer.sendMessage(ColorUtil.format("&a&lKill! &7A Life was dropped at the victim's location."));
            victim.sendMessage(ColorUtil.format("&c&l- 1 Life! &7Total: &f" + getPlayerLives(victimUUID) + " &7- A Life item was dropped at your death location."));
        }

        // Check if victim should be banned
        if (getPlayerLives(victimUUID) <= 0) {
            banPlayerForNoLives(victim, deathLocation);
        }
    }

    private void banPlayerForNoLives(Player player) {
        // Use current player location if no death location given
        banPlayerForNoLives(player, player.getLocation());
    }

    /**
     * Drops the Revive Card first, then bans by name with no expiry, then kicks. The kick comes
     * after the ban, so a rejoin is refused.
     */
    private void banPlayerForNoLives(Player player, Location deathLocation) {
        String banMessage = ColorUtil.format("&c&lYou have been banned!\n&7You ran out of lives.\n&7Contact an admin to be unbanned.");

        // Drop revive card at death location before banning
        dropReviveCardAtLocation(deathLocation);

        Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), banMessage, null, null);

        if (player.isOnline()) {
            player.kickPlayer(banMessage);
        }
    }

    // Drop revive card method
    private void dropReviveCardAtLocation(Location location) {
        // Any failure here, such as a null world or a missing manager, is logged and does not stop
        // the ban.
        try {
            // Get the revive card manager from main plugin
            if (plugin.getReviveCardManager() != null) {
                ItemStack reviveCard = plugin.getReviveCardManager().createReviveCard();
                location.getWorld().dropItemNaturally(location, reviveCard);
                plugin.getLogger().info("Dropped revive card at " + location.getWorld().getName() +
                        " (" + location.getX() + ", " + location.getY() + ", " + location.getZ() + ") due to player ban");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to drop revive card on player ban: " + e.getMessage());
        }
    }

    // Life transfer method
    public boolean transferLives(UUID fromPlayer, UUID toPlayer, int amount) {
        int fromLives = getPlayerLives(fromPlayer);
        if (fromLives < amount) {
            return false; // Not enough lives
        }

        removePlayerLives(fromPlayer, amount);
        addPlayerLives(toPlayer, amount);
        return true;
    }

    // Admin command to unban and set lives for a player by name
    public void unbanPlayer(String playerName) {
        try {
            BanList banList = Bukkit.getBanList(BanList.Type.NAME);

            // Check if player is actually banned
            if (!banList.isBanned(playerName)) {
                plugin.getLogger().warning("Player " + playerName + " is not banned!");
                return;
            }

            // Unban the player
            banList.pardon(playerName);
            plugin.getLogger().info("Successfully unbanned player: " + playerName);

            // Try to find if they're online first
            Player onlinePlayer = Bukkit.getPlayer(playerName);
            UUID targetUuid = null;

            if (onlinePlayer != null) {
                targetUuid = onlinePlayer.getUniqueId();
            } else {
                // Try to find UUID from lives data
                if (lifeData.contains("lives")) {
                    for (String uuidString : lifeData.getConfigurationSection("lives").getKeys(false)) {
                        try {
                            UUID uuid = UUID.fromString(uuidString);
                            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                            // getName() is null for players the server has never seen, so those
                            // entries are skipped.
                            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(playerName)) {
                                targetUuid = uuid;
                                break;
                            }
                        } catch (IllegalArgumentException e) {
                            // Invalid UUID, skip
                        }
                    }
                }
            }

            if (targetUuid != null) {
                // Set lives to 1 immediately
                setPlayerLives(targetUuid, 1);
                plugin.getLogger().info("Set " + playerName + " lives to 1 after unban");
            } else {
                // Store pending unban for when they join
                plugin.getConfig().set("pending-unbans." + playerName.toLowerCase(), 1);
                plugin.saveConfig();
                plugin.getLogger().info("Player " + playerName + " will get 1 life on next join");
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Error unbanning player " + playerName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void reloadActionBarMessage() {
        actionBarMessage = plugin.getConfig().getString("life-system.actionbar-message", "&b&lLife &c❤ &7%currentlife%");
    }

    /**
     * A pending unban takes priority over any stored count. The stored-data branch runs only for
     * UUIDs not already in memory, so a player loaded at startup keeps their count here, even 0.
     */
    public void initializePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();

        // Check for pending unban first
        if (plugin.getConfig().contains("pending-unbans." + playerName.toLowerCase())) {
            int pendingLives = plugin.getConfig().getInt("pending-unbans." + playerName.toLowerCase(), 1);
            setPlayerLives(uuid, pendingLives);

            // Remove from pending list
            plugin.getConfig().set("pending-unbans." + playerName.toLowerCase(), null);
            plugin.saveConfig();

            plugin.getLogger().info("Applied pending unban for " + playerName + " with " + pendingLives + " lives");
        }
        else if (!playerLives.containsKey(uuid)) {
            // Load from saved data
            int storedLives = lifeData.getInt("lives." + uuid.toString(), -1);
            if (storedLives == 0) {
                // They had 0 lives; give them 1 life to get back in
                setPlayerLives(uuid, 1);
                plugin.getLogger().info("Revived banned player " + playerName + " with 1 life");
            } else if (storedLives == -1) {
                // No stored data, give default lives
                int defaultLives = plugin.getConfig().getInt("life-system.default-lives", 10);
                setPlayerLives(uuid, defaultLives);
            } else {
                // Load normal stored lives
                setPlayerLives(uuid, storedLives);
            }
        }

        // Keeps an existing choice and defaults new players to shown.
        actionBarToggle.putIfAbsent(uuid, true);
        lifeDisplayEnabled.put(uuid, isActionBarEnabled(uuid));
        saveLifeData();
    }

    public void startActionBarDisplay(Player player) {
        UUID uuid = player.getUniqueId();
        if (isActionBarEnabled(uuid)) {
            // Initialize player if not already done
            if (!playerLives.containsKey(uuid)) {
                // Stored in memory only. It reaches lives.yml on the next save from any setter.
                playerLives.put(uuid, plugin.getConfig().getInt("life-system.default-lives", 10));
            }

            // Send immediate update
            displayLifeActionBar(player);
        }
    }


    private void sendActionBarToPlayer(Player player) {
        if (!player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        int lives = getPlayerLives(uuid);

        // Format the message with lives count
        String message = actionBarMessage.replace("%currentlife%", String.valueOf(lives));

        try {
            // Convert legacy color codes to Adventure Component
            Component actionBarComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(message);

            // Send using Adventure API
            plugin.getAdventure().player(player).sendActionBar(actionBarComponent);

        } catch (Exception e) {
            // Fallback - just skip if serialization fails
        }
    }

    public void startActionBarSystem() {
        startActionBarUpdater();
    }

    // Scheduled task to update action bars every second
    private void startActionBarUpdater() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    UUID uuid = player.getUniqueId();

                    // Update action bar if enabled
                    if (isActionBarEnabled(uuid)) {
                        displayLifeActionBar(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L); // Run every second (20 ticks)
    }


    /**
     * Tries the Spigot action bar, then Adventure, then a title subtitle. Each later step runs
     * only if the earlier ones threw.
     */
    private void displayLifeActionBar(Player player) {
        if (!player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        int currentLives = getPlayerLives(uuid);

        // Get message from config
        String lifeText = actionBarMessage.replace("%currentlife%", String.valueOf(currentLives));
        // The Spigot and title paths take this pre-formatted text. Adventure is given the raw &
        // text because its serializer parses & codes itself.
        String formattedText = ColorUtil.format(lifeText); // Convert HEX & color codes

        boolean sent = false;

        // Method 1: Send as BaseComponent via Spigot
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(formattedText));
            sent = true;
        } catch (Exception e) {
            // Server might not support it, try next method
        }

        // Method 2: Try Adventure API (if available)
        if (!sent) {
            try {
                Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(lifeText);
                plugin.getAdventure().player(player).sendActionBar(component);
                sent = true;
            } catch (Exception e) {
                // Server might not support it, try next method
            }
        }

        // Method 3: Title as last fallback
        if (!sent) {
            try {
                // No fade in or out and a 10-tick stay, which is half the updater's 20-tick
                // interval.
                player.sendTitle("", formattedText, 0, 10, 0);
            } catch (Exception e) {
                // All methods failed
            }
        }
    }

    // Test command to verify actionbar is working
    public void sendTestActionBar(Player player) {
        UUID uuid = player.getUniqueId();
        int currentLives = getPlayerLives(uuid);
        String message = actionBarMessage.replace("%currentlife%", String.valueOf(currentLives));

        player.sendMessage(ColorUtil.format("&f&lxTokenSMP &eTesting actionbar display..."));
        player.sendMessage(ColorUtil.format("&7Message: " + message));
        player.sendMessage(ColorUtil.format("&7Lives: " + currentLives));

        // Try to send actionbar
        displayLifeActionBar(player);

        player.sendMessage(ColorUtil.format("&f&lxTokenSMP &aActionBar test completed!"));
    }


    private final Map<UUID, Integer> currentLives = new HashMap<>();
    private final Map<UUID, Integer> maxLives = new HashMap<>();
    private final Map<UUID, Boolean> lifeDisplayEnabled = new HashMap<>();

    public int getCurrentLife(Player player) {
        // A null or offline player reads as 0, not their stored count.
        if (player == null || !player.isOnline()) return 0;
        return getPlayerLives(player.getUniqueId());
    }

    public void setCurrentLife(Player player, int life) {
        currentLives.put(player.getUniqueId(), life);
    }

    public void setMaxLife(Player player, int maxLife) {
            maxLives.put(player.getUniqueId(), maxLife);
    }

        public void enableLifeDisplay(Player player) {
            lifeDisplayEnabled.put(player.getUniqueId(), true);
            actionBarToggle.put(player.getUniqueId(), true); // Sync with actionbar toggle
            saveLifeData();
        }

        public void toggleLifeDisplay(Player player) {
            UUID playerId = player.getUniqueId();
            // Uses the same default of true as isActionBarEnabled, so an unknown player's first
            // toggle hides the bar.
            boolean currentState = actionBarToggle.getOrDefault(playerId, true);

            actionBarToggle.put(playerId, !currentState);
            lifeDisplayEnabled.put(playerId, !currentState);
            saveLifeData();

            if (!currentState) {
                // Enabling - the actionbar update task will handle the display
                player.sendMessage(ColorUtil.format("&f&lxTokenSMP &aLife display enabled!"));
            } else {
                // Disabling - clear the actionbar
                try {
                    // The updater stops redrawing once disabled, so an empty bar is sent to clear
                    // the one currently shown.
                    plugin.getAdventure().player(player).sendActionBar(Component.empty());
                } catch (Exception e) {
                    // Silent fail
                }

                player.sendMessage(ColorUtil.format("&f&lxTokenSMP &cLife display disabled!"));
            }
        }
        public void cleanup() {
        }
    /**
     * Reads the saved lives.yml rather than the server ban list. Anyone stored at 0 or below
     * counts, whether or not a ban entry exists.
     */
    public Set<UUID> getBannedPlayers() {
        Set<UUID> bannedPlayers = new HashSet<>();
        // Any player with 0 or fewer lives in lives.yml counts as banned
        if (!lifeData.contains("lives")) {
            return bannedPlayers;
        }

        for (String uuidString : lifeData.getConfigurationSection("lives").getKeys(false)) {
            try {
                UUID playerUUID = UUID.fromString(uuidString);
                int lives = lifeData.getInt("lives." + uuidString, 10);
                if (lives <= 0) {
                    bannedPlayers.add(playerUUID);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in lives.yml: " + uuidString);
            }
        }

        return bannedPlayers;
    }

    /**
     * Lives are set to 1 even when the pardon is skipped because the name is unknown, or when the
     * pardon throws.
     */
    public void revivePlayer(UUID playerUUID) {
        // Restore their lives to 1
        setPlayerLives(playerUUID, 1);

        // Remove from ban list if they're banned
        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUUID);
            String playerName = offlinePlayer.getName();
            if (playerName != null) {
                BanList banList = Bukkit.getBanList(BanList.Type.NAME);
                if (banList.isBanned(playerName)) {
                    banList.pardon(playerName);
                    plugin.getLogger().info("Unbanned player " + playerName + " (UUID: " + playerUUID + ") via revive card");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to unban player " + playerUUID + ": " + e.getMessage());
        }

        saveLifeData();
    }

    public LifeItemManager getLifeItemManager() {
        return lifeItemManager;
    }

    /**
     * Adds lives to a player
     * @param uuid Player's UUID
     * @param amount Number of lives to add
     */
    public void addLife(UUID uuid, int amount) {
        addPlayerLives(uuid, amount);
    }

    /**
     * Removes lives from a player
     * @param uuid Player's UUID
     * @param amount Number of lives to remove
     * @return true if successful, false if player doesn't have enough lives
     */
    public boolean removeLife(UUID uuid, int amount) {
        int currentLives = getPlayerLives(uuid);
        // Removing exactly all lives is allowed and bans an online player. A false return leaves
        // the count unchanged.
        if (currentLives >= amount) {
            removePlayerLives(uuid, amount);
            return true;
        }
        return false;
    }

    /**
     * Withdraws lives from a player and converts them into Life items
     * @param player The player withdrawing lives
     * @param amount The amount of lives to withdraw
     * @return true if successful, false if player doesn't have enough lives
     */
    public boolean withdrawLives(Player player, int amount) {
        // Items are given before the lives are removed, while the player is still online to
        // receive them. For example, with 2 lives, withdrawing 2 hands over two items, then drops
        // the count to 0 and bans. If giving fails, no lives are taken.
        UUID uuid = player.getUniqueId();

        // Check if player has enough lives
        if (getPlayerLives(uuid) < amount) {
            return false;
        }

        // Give them the Life items using the LifeItemManager, before a ban at 0 lives can kick them
        if (!lifeItemManager.giveLifeItems(player, amount)) {
            return false;
        }

        // Remove the lives from player's storage
        return removeLife(uuid, amount);
    }

}
