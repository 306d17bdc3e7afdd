/*
 * Gathers version-sensitive Bukkit calls behind one object that caches the server version string
 * from VersionAdapter at construction. It builds keys in the plugin's namespace, resolves
 * materials through a fallback chain, and writes or reads string values in an item's persistent
 * data container. applyNBTData and getNBTData both derive their key through createNamespacedKey,
 * so a value is read back only with the same key string it was written under.
 */
package org.zennora.zennora.compatibility;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;

public class VersionHandler {
    private final XTokenSMP plugin;
    private final String serverVersion;

    public VersionHandler(XTokenSMP plugin) {
        this.plugin = plugin;
        this.serverVersion = VersionAdapter.getServerVersion();
        plugin.getLogger().info("Version handler initialized for Minecraft " + serverVersion);
    }

    public NamespacedKey createNamespacedKey(String key) {
        // NamespacedKey rejects key strings with disallowed characters by throwing
        // IllegalArgumentException; the NBT helpers below catch it and log a warning.
        return new NamespacedKey(plugin, key);
    }

    /**
     * Resolution order is the given constant's name, then the legacy name, then STONE. A warning
     * is logged only when the final fallback is used.
     */
    public Material getCompatibleMaterial(Material defaultMaterial, String legacyMaterial) {
        Material result = defaultMaterial;
        try {
            result = Material.valueOf(defaultMaterial.name());
        } catch (IllegalArgumentException e) {
            // Fall back to the legacy name, then to stone
            try {
                result = Material.valueOf(legacyMaterial);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Material " + defaultMaterial + " not found in this version, using fallback");
                result = Material.STONE;
            }
        }
        return result;
    }

    /**
     * Returns the same item instance it was given. getItemMeta hands back a copy, so setItemMeta
     * is needed for the write to stick. Items without meta, such as air, come back unchanged, and
     * any failure is logged rather than thrown.
     */
    public ItemStack applyNBTData(ItemStack item, String key, String value) {
        try {
            NamespacedKey namespacedKey = createNamespacedKey(key);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(namespacedKey, PersistentDataType.STRING, value);
                item.setItemMeta(meta);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply NBT data to item: " + e.getMessage());
        }
        return item;
    }

    /**
     * Returns null when the item has no meta, the key is absent, the stored value is not a string,
     * or an exception occurs.
     */
    public String getNBTData(ItemStack item, String key) {
        try {
            NamespacedKey namespacedKey = createNamespacedKey(key);
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.getPersistentDataContainer().has(namespacedKey, PersistentDataType.STRING)) {
                return meta.getPersistentDataContainer().get(namespacedKey, PersistentDataType.STRING);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read NBT data from item: " + e.getMessage());
        }
        return null;
    }

    public void setCooldown(Player player, Material material, int ticks) {
        player.setCooldown(material, ticks);
    }

    /**
     * The comparison reads VersionAdapter again on each call, while the log lines print the
     * version cached at construction.
     */
    public void checkVersionIssues() {
        // Check for potential issues with current version
        if (VersionAdapter.getServerVersion().equals("1.20.3") || VersionAdapter.getServerVersion().equals("1.20.4")) {
            plugin.getLogger().info("Applying compatibility fixes for Minecraft " + serverVersion);
        }

        // Warn when running outside the supported version range
        if (!VersionAdapter.isVersionSupported()) {
            plugin.getLogger().warning("Running on potentially unsupported version: " + serverVersion);
            plugin.getLogger().warning("Supported versions: 1.20.1 through 1.21.4");
        }
    }
}
