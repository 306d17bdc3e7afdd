// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;
    public FixedMetadataValue(Plugin plugin, Object value) { this.plugin = plugin; this.value = value; }
    public Object value() { return value; }
    /**
     * Only Numbers convert here, giving 0 or false otherwise; Bukkit also parses strings and
     * treats nonzero numbers as true.
     */
    public int asInt() { return value instanceof Number n ? n.intValue() : 0; }
    public double asDouble() { return value instanceof Number n ? n.doubleValue() : 0; }
    public long asLong() { return value instanceof Number n ? n.longValue() : 0; }
    public boolean asBoolean() { return value instanceof Boolean b ? b : false; }
    public String asString() { return value == null ? "" : value.toString(); }
    public Plugin getOwningPlugin() { return plugin; }
}
