// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    Block getRelative(BlockFace face);
    Block getRelative(int dx, int dy, int dz);
    boolean isPassable();
    boolean isSolid();
    boolean isEmpty();
    boolean isLiquid();
}
