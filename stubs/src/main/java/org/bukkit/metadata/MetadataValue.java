// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    double asDouble();
    long asLong();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
}
