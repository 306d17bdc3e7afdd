/*
 * Holds whether database.enabled is set in config, default false; it is read on construction and
 * again on each reload call.
 */
package org.zennora.zennora.database;

import org.zennora.zennora.XTokenSMP;

public class DatabaseManager {
    private final XTokenSMP plugin;
    private boolean enabled;

    public DatabaseManager(XTokenSMP plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("database.enabled", false);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
