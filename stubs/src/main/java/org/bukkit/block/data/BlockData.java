// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
