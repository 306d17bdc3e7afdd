package org.zennora.zennora.hearts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;

/**
 * Sets each player's max-health base value from the tokens they carry. Values are health points,
 * two per heart. State lives only in these maps.
 */
public class HeartManager {
    private final XTokenSMP plugin;
    private final NamespacedKey tokenKey;

    // Store original max health for each player
    private final Map<UUID, Integer> originalMaxHealth = new HashMap<>();
    /**
     * Last max health applied per player. A missing entry is treated as defaultHealth when
     * detecting changes.
     */
    private final Map<UUID, Integer> currentTokenHearts = new HashMap<>();
    /**
     * Token id to max health points. Ids absent here resolve to defaultHealth.
     */
    private final Map<String, Integer> tokenHealthValues = new HashMap<>();

    // Configuration values
    private final int defaultHealth;
    private final boolean debugMessages;
    private final boolean healthSystemEnabled;
    private final boolean autoHeal;

    public HeartManager(XTokenSMP plugin) {
        this.plugin = plugin;
        this.tokenKey = new NamespacedKey(plugin, "token_id");

        // Load configuration
        ConfigurationSection healthConfig = plugin.getConfig().getConfigurationSection("tokens.health-system");
        if (healthConfig != null) {
            // These fields are final and set only here, so reloadConfig cannot change default
            // health, enabled, debug or auto-heal.
            this.defaultHealth = healthConfig.getInt("default-health", 20);
            this.debugMessages = healthConfig.getBoolean("debug-messages", false);
            this.healthSystemEnabled = healthConfig.getBoolean("enabled", true);
            this.autoHeal = healthConfig.getBoolean("auto-heal", true);

            // Load token health values
            ConfigurationSection healthValues = healthConfig.getConfigurationSection("health-values");
            if (healthValues != null) {
                for (String tokenId : healthValues.getKeys(false)) {
                    // A key without an integer value loads as 0, which counts as no contribution
                    // when picking the highest.
                    int healthValue = healthValues.getInt(tokenId);
                    tokenHealthValues.put(tokenId, healthValue);
                    if (debugMessages) {
                        plugin.getLogger().info("Loaded health value for token '" + tokenId + "': " + healthValue);
                    }
                }
            }

            // Admin token always gets 200 health, overriding any configured value
            tokenHealthValues.put("admin", 200);
        } else {
            // Default values if config section is missing
            this.defaultHealth = 20;
            this.debugMessages = false;
            this.healthSystemEnabled = true;
            this.autoHeal = true;
        }

        if (debugMessages) {
            plugin.getLogger().info("HeartManager initialized - Default Health: " + defaultHealth +
                    ", Debug: " + debugMessages + ", Enabled: " + healthSystemEnabled + ", Auto-Heal: " + autoHeal);
        }
    }

    /**
     * Updates a player's max hearts based on the strongest token they have
     */
    public void updatePlayerHearts(Player player) {
        // When disabled nothing is recorded, including the original health.
        if (!player.isOnline() || !healthSystemEnabled) return;

        // Find the highest heart value among all tokens the player has
        int highestHeartValue = findHighestTokenHealthValue(player);
        UUID playerUUID = player.getUniqueId();

        if (debugMessages) {
            plugin.getLogger().info("Updating hearts for " + player.getName() +
                    " - Highest heart value found: " + highestHeartValue);
        }

        // Store original max health if not already stored
        if (!originalMaxHealth.containsKey(playerUUID)) {
            int originalHealth = (int) player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
            originalMaxHealth.put(playerUUID, originalHealth);
            if (debugMessages) {
                plugin.getLogger().info("Stored original health for " + player.getName() + ": " + originalHealth);
            }
        }

        // Get previous heart value
        int previousHeartValue = currentTokenHearts.getOrDefault(playerUUID, defaultHealth);

        // Calculate the new max health value
        int newMaxHealth = highestHeartValue > 0 ? highestHeartValue : defaultHealth;

        // Only update if there's a change
        if (previousHeartValue != newMaxHealth) {
            // Recorded before the write, so if the write fails it is not retried until the value
            // changes or forceUpdatePlayerHearts runs.
            currentTokenHearts.put(playerUUID, newMaxHealth);

            if (debugMessages) {
                String tokenName = getHighestTokenName(player);
                plugin.getLogger().info("Setting max health for " + player.getName() +
                        " to: " + newMaxHealth + " (" + (newMaxHealth/2) + " hearts) from token: " +
                        (tokenName != null ? tokenName : "default"));
            }

            // Update max health and adjust current health accordingly
            updateMaxHealthSafely(player, newMaxHealth);
        }
    }

    /**
     * Updates max health, adding any newly gained max health to current health
     * and capping current health when max health drops
     */
    private void updateMaxHealthSafely(Player player, int newMaxHealth) {
        try {
            // Store current health and max health values
            double currentHealth = player.getHealth();
            // Read before setting the new base, because the heal amount is the difference.
            double currentMaxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();

            // Set the new max health
            player.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(newMaxHealth);

            // If we have more max health, add the healed hearts to current health
            if (newMaxHealth > currentMaxHealth && autoHeal) {
                // Calculate how many new hearts were added (in health points)
                double healthToAdd = newMaxHealth - currentMaxHealth;

                // Add those hearts to current health (they're considered "healed")
                double newCurrentHealth = currentHealth + healthToAdd;

                player.setHealth(newCurrentHealth);

                // Add healing effect particles and sounds
                addHealingEffects(player);

                if (debugMessages) {
                    plugin.getLogger().info("Added " + (healthToAdd / 2) + " healed hearts to " + player.getName() +
                            ": " + newCurrentHealth + "/" + newMaxHealth + " (healed +" + (healthToAdd / 2) + " new hearts)");
                }
            }
            // If we're reducing max health, make sure current health doesn't exceed it
            else if (newMaxHealth < currentMaxHealth) {
                // setHealth rejects values above max health, so current health is capped first.
                if (currentHealth > newMaxHealth) {
                    player.setHealth(newMaxHealth);
                }
                if (debugMessages) {
                    plugin.getLogger().info("Reduced max health for " + player.getName() + " to: " + newMaxHealth +
                            " (-" + (currentMaxHealth - newMaxHealth) + " max health)");
                }
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed. The player keeps whatever state was reached.
            plugin.getLogger().warning("Failed to update health for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Adds healing effects when player gains max health
     */
    private void addHealingEffects(Player player) {
        try {
            // Play healing sound
            player.playSound(player.getLocation(), "entity.player.levelup", 0.5f, 2.0f);

            // Add particles around the player
            player.getWorld().spawnParticle(Particle.HEART,
                    player.getLocation().add(0, 1, 0),
                    10, 0.5, 0.5, 0.5, 0.1);

            // Add extra particles for effect
            player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                    player.getLocation().add(0, 1, 0),
                    5, 0.3, 0.3, 0.3, 0.1);

        } catch (Exception e) {
            if (debugMessages) {
                plugin.getLogger().warning("Failed to add healing effects for " + player.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Finds the highest heart value among all tokens the player possesses
     */
    private int findHighestTokenHealthValue(Player player) {
        // Returns 0 when no token is found. tokenCount only feeds the debug log.
        int highestValue = 0;
        int tokenCount = 0;

        PlayerInventory inventory = player.getInventory();

        // Check hands first
        ItemStack mainHand = inventory.getItemInMainHand();
        String mainHandTokenId = getTokenId(mainHand);
        if (mainHandTokenId != null) {
            int healthValue = getTokenHealthValue(mainHandTokenId);
            if (healthValue > highestValue) {
                highestValue = healthValue;
            }
            tokenCount++;
            if (debugMessages) {
                plugin.getLogger().info("Found token in main hand: " + mainHandTokenId + " with health value: " + healthValue);
            }
        }

        ItemStack offHand = inventory.getItemInOffHand();
        String offHandTokenId = getTokenId(offHand);
        if (offHandTokenId != null) {
            int healthValue = getTokenHealthValue(offHandTokenId);
            if (healthValue > highestValue) {
                highestValue = healthValue;
            }
            tokenCount++;
            if (debugMessages) {
                plugin.getLogger().info("Found token in off hand: " + offHandTokenId + " with health value: " + healthValue);
            }
        }

        // Check all inventory slots
        ItemStack[] allContents = inventory.getContents();
        if (allContents != null) {
            for (ItemStack item : allContents) {
                String tokenId = getTokenId(item);
                // Ids equal to a hand token are skipped. This changes only tokenCount, since the
                // maximum is the same either way.
                if (tokenId != null && !tokenId.equals(mainHandTokenId) && !tokenId.equals(offHandTokenId)) {
                    int healthValue = getTokenHealthValue(tokenId);
                    if (healthValue > highestValue) {
                        highestValue = healthValue;
                    }
                    tokenCount++;
                    if (debugMessages) {
                        plugin.getLogger().info("Found token in inventory: " + tokenId + " with health value: " + healthValue);
                    }
                }
            }
        }

        // Check armor slots
        ItemStack[] armorContents = inventory.getArmorContents();
        if (armorContents != null) {
            for (ItemStack armor : armorContents) {
                // Armor is not checked against the hand ids, so a token may be counted twice. The
                // maximum is unaffected.
                String tokenId = getTokenId(armor);
                if (tokenId != null) {
                    int healthValue = getTokenHealthValue(tokenId);
                    if (healthValue > highestValue) {
                        highestValue = healthValue;
                    }
                    tokenCount++;
                    if (debugMessages) {
                        plugin.getLogger().info("Found token in armor slot: " + tokenId + " with health value: " + healthValue);
                    }
                }
            }
        }

        if (debugMessages && tokenCount > 0) {
            plugin.getLogger().info("Total tokens found for " + player.getName() + ": " + tokenCount + ", highest health value: " + highestValue);
        }

        return highestValue;
    }

    /**
     * Gets the token ID from an item stack
     */
    private String getTokenId(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();

            // Custom model data 1029 marks the admin token
            if (meta.hasCustomModelData() && meta.getCustomModelData() == 1029) {
                return "admin";
            }

            // Check persistent data container
            if (meta.getPersistentDataContainer().has(tokenKey, PersistentDataType.STRING)) {
                return meta.getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
            }
        }
        return null;
    }

    /**
     * Gets the heart value for a specific token
     */
    private int getTokenHealthValue(String tokenId) {
        // An id missing from the config, for example after cleanup, resolves to defaultHealth.
        return tokenHealthValues.getOrDefault(tokenId, defaultHealth);
    }

    /**
     * Checks if an item is any token
     */
    public boolean isTokenItem(ItemStack item) {
        return getTokenId(item) != null;
    }

    /**
     * Resets a player's hearts to their original max health
     */
    public void resetPlayerHearts(Player player) {
        if (!player.isOnline() || !healthSystemEnabled) return;

        UUID playerUUID = player.getUniqueId();
        // Falls back to defaultHealth when no original was recorded. The recorded original is
        // kept, so later resets reuse it.
        int originalHealth = originalMaxHealth.getOrDefault(playerUUID, defaultHealth);

        // Reset to original max health
        updateMaxHealthSafely(player, originalHealth);

        // Clean up stored data
        currentTokenHearts.remove(playerUUID);

        if (debugMessages) {
            plugin.getLogger().info("Reset hearts for " + player.getName() + " to default: " + originalHealth);
        }
    }

    /**
     * Gets the current heart value for a player
     */
    public int getCurrentHeartValue(Player player) {
        return currentTokenHearts.getOrDefault(player.getUniqueId(), defaultHealth);
    }

    /**
     * Gets the name of the token that has the highest heart value
     */
    private String getHighestTokenName(Player player) {
        // Used only for the debug log. Returns the id rather than a display name, and keeps the
        // first of equal values. Assumes getContents holds at least getSize items and that armor
        // has 4 slots.
        if (!player.isOnline()) return null;

        PlayerInventory inv = player.getInventory();
        int highestValue = 0;
        String highestTokenName = null;

        ItemStack[] allItems = new ItemStack[inv.getSize() + 4];
        System.arraycopy(inv.getContents(), 0, allItems, 0, inv.getSize());
        System.arraycopy(inv.getArmorContents(), 0, allItems, inv.getSize(), 4);

        for (ItemStack item : allItems) {
            if (item != null && item.hasItemMeta()) {
                String tokenId = getTokenId(item);

                if (tokenId != null) {
                    int tokenValue = getTokenHealthValue(tokenId);
                    if (tokenValue > highestValue) {
                        highestValue = tokenValue;
                        highestTokenName = tokenId;
                    }
                }
            }
        }

        return highestTokenName;
    }

    /**
     * Force update heart limits for a player
     */
    public void forceUpdatePlayerHearts(Player player) {
        if (!player.isOnline()) return;

        UUID playerUUID = player.getUniqueId();
        // Clearing the cached value forces a comparison against defaultHealth. If the recomputed
        // value equals defaultHealth, no attribute write happens.
        currentTokenHearts.remove(playerUUID);
        updatePlayerHearts(player);

        if (debugMessages) {
            plugin.getLogger().info("Force updated hearts for " + player.getName());
        }
    }

    private void sendHeartUpdateMessage(Player player, int newMaxHealth) {
    }

    /**
     * Clean up stored data for a player
     */
    public void cleanupPlayer(Player player) {
        // Leaves the attribute untouched and only drops tracking. A later update records the
        // current base as the new original.
        UUID uuid = player.getUniqueId();
        originalMaxHealth.remove(uuid);
        currentTokenHearts.remove(uuid);

        if (debugMessages) {
            plugin.getLogger().info("Cleaned up heart data for " + player.getName());
        }
    }

    /**
     * Clean up all manager data
     */
    public void cleanup() {
        originalMaxHealth.clear();
        currentTokenHearts.clear();
        // Health values are cleared too, so every token, admin included, resolves to defaultHealth
        // until reloadConfig.
        tokenHealthValues.clear();

        if (debugMessages) {
            plugin.getLogger().info("Cleaned up all heart manager data");
        }
    }

    /**
     * Reloads the token health values from the configuration
     */
    public void reloadConfig() {
        // Only health values are reloaded. If the section is missing, the map stays empty and has
        // no admin entry.
        tokenHealthValues.clear();

        ConfigurationSection healthConfig = plugin.getConfig().getConfigurationSection("tokens.health-system");
        if (healthConfig != null) {
            ConfigurationSection healthValues = healthConfig.getConfigurationSection("health-values");
            if (healthValues != null) {
                for (String tokenId : healthValues.getKeys(false)) {
                    int healthValue = healthValues.getInt(tokenId);
                    tokenHealthValues.put(tokenId, healthValue);
                }
                // Logged before the admin entry is added, so the count excludes it.
                plugin.getLogger().info("Reloaded " + tokenHealthValues.size() + " token health values");
            }

            // Admin token always gets 200 health, overriding any configured value
            tokenHealthValues.put("admin", 200);
        }
    }

    /**
     * Checks if health system is enabled
     */
    public boolean isHealthSystemEnabled() {
        return healthSystemEnabled;
    }

    /**
     * Gets the default health value
     */
    public int getDefaultHealth() {
        return defaultHealth;
    }
}
