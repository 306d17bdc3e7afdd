// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.Set;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    private static final Set<String> BLOCKS = Set.of("AIR", "CAVE_AIR", "STONE", "GRASS_BLOCK", "WATER", "LAVA", "ICE", "BLUE_ICE", "CACTUS", "COBWEB", "BARRIER", "BEACON", "CONDUIT",
        "DIAMOND_BLOCK", "IRON_BLOCK", "MAGMA_BLOCK", "NETHERITE_BLOCK", "HONEY_BLOCK", "TNT", "RESPAWN_ANCHOR", "SHULKER_BOX", "GRAY_STAINED_GLASS_PANE",
        "PLAYER_HEAD", "ZOMBIE_HEAD", "CREEPER_HEAD", "PIGLIN_HEAD", "SKELETON_SKULL", "WITHER_SKELETON_SKULL");
    public static boolean isBlockMaterial(Material m) { return BLOCKS.contains(m.name()); }
    public static BlockData data(Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException(m + " is not a block");
        return new Data(m);
    }
    /**
     * Block data here carries only the material, so block states such as facing or waterlogged are
     * not kept, and setBlockData just sets the type.
     */
    private record Data(Material getMaterial) implements BlockData {}
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material t) { world.setType(x, y, z, t); }
    public BlockData getBlockData() { return new Data(getType()); }
    public void setBlockData(BlockData data) { setType(data.getMaterial()); }
    public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    public Block getRelative(int dx, int dy, int dz) { return new StandInBlock(world, x + dx, y + dy, z + dz); }
    public boolean isPassable() { Material t = getType(); return t.isAir() || isLiquid() || t == Material.COBWEB; }
    public boolean isSolid() { return getType().isSolid(); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType().name().equals("LAVA"); }
    @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
}
