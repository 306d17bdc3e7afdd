/*
 * Wraps the plugin's config.yml with typed lookups, each with a default for a missing key, and
 * colour-formats text values. Every call reads plugin.getConfig() afresh, so new values apply
 * after reloadConfig without rebuilding this object.
 */
package org.zennora.zennora.config;

import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.utils.ColorUtil;

public class ConfigManager {
    private final XTokenSMP plugin;

    public ConfigManager(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    public String getPrefix() {
        return ColorUtil.format(plugin.getConfig().getString("prefix", "&f&lxTokenSMP "));
    }

    // Messages come back colour-formatted
    public String getMessage(String key) {
        // Falls back to the key itself, so a missing message shows the raw key text.
        return getMessage(key, key);
    }

    public String getMessage(String key, String def) {
        return ColorUtil.format(plugin.getConfig().getString("messages." + key, def));
    }

    public boolean isLifeSystemEnabled() {
        return plugin.getConfig().getBoolean("life-system.enabled", true);
    }

    public boolean isCraftingRecipesEnabled() {
        return plugin.getConfig().getBoolean("crafting-recipes.enabled", true);
    }

    public boolean getBoolean(String path, boolean def) {
        return plugin.getConfig().getBoolean(path, def);
    }

    public boolean isWorldDisabled(String worldName) {
        return plugin.getConfig().getStringList("disabled-worlds").contains(worldName);
    }

    /**
     * A world listed in disabled-worlds blocks every token. Otherwise tokens.<id>.enabled decides,
     * and it defaults to true.
     */
    public boolean canUseToken(String tokenId, String worldName) {
        return !isWorldDisabled(worldName) && plugin.getConfig().getBoolean("tokens." + tokenId + ".enabled", true);
    }

    public int getTokenCooldown(String tokenId) {
        // Missing entries fall back to 15 here and 20 for the secondary cooldown.
        return plugin.getConfig().getInt("tokens." + tokenId + ".cooldown", 15);
    }

    public int getTokenSecondaryCooldown(String tokenId) {
        return plugin.getConfig().getInt("tokens." + tokenId + ".secondary-cooldown", 20);
    }

    /**
     * Must run after onEnable has built LifeManager and HeartManager, since both are called to
     * pick up the new values.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        plugin.getLifeManager().reloadActionBarMessage();
        plugin.getHeartManager().reloadConfig();
    }
}
