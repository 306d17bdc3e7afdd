// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

import java.util.Set;
import org.bukkit.block.data.BlockData;
import org.bukkit.standin.StandInBlock;

/** Only the constants the plugin names (plus the world's own blocks): valueOf("MACE") etc. throw, as on 1.20. */
public enum Material {
    AIR, BARRIER, BEACON, BLUE_ICE, CACTUS, CAVE_AIR, COBWEB, CONDUIT, CREEPER_HEAD, CROSSBOW, DIAMOND_BLOCK, DRAGON_BREATH, EGG, ELYTRA, ENCHANTED_GOLDEN_APPLE, END_CRYSTAL, GHAST_TEAR, GRASS_BLOCK, GRAY_STAINED_GLASS_PANE, HEART_OF_THE_SEA, HONEY_BLOCK, ICE, IRON_AXE, IRON_BLOCK, IRON_SWORD, MAGMA_BLOCK, NETHERITE_BLOCK, NETHERITE_INGOT, NETHER_STAR, PAPER, PIGLIN_HEAD, PLAYER_HEAD, RESPAWN_ANCHOR, SHULKER_BOX, SILENCE_ARMOR_TRIM_SMITHING_TEMPLATE, SKELETON_SKULL, SPECTRAL_ARROW, STONE, TNT, TOTEM_OF_UNDYING, WATER, WITHER_SKELETON_SKULL, ZOMBIE_HEAD;
    private static final Set<String> NOT_SOLID = Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "COBWEB", "GRAY_STAINED_GLASS_PANE");
    private static final Set<String> ONE = Set.of("IRON_AXE", "IRON_SWORD", "DIAMOND_SWORD", "NETHERITE_SWORD", "CROSSBOW", "BOW", "ELYTRA", "TOTEM_OF_UNDYING", "SHULKER_BOX", "WATER", "LAVA");
    public boolean isAir() { return this.name().endsWith("AIR"); }
    public boolean isBlock() { return StandInBlock.isBlockMaterial(this); }
    public boolean isItem() { return !name().equals("WATER") && !name().equals("LAVA") && !isAir(); }
    public boolean isSolid() { return isBlock() && !NOT_SOLID.contains(name()); }
    public int getMaxStackSize() { return ONE.contains(name()) ? 1 : name().equals("EGG") || name().equals("ENDER_PEARL") || name().equals("WRITTEN_BOOK") ? 16 : 64; }
    public BlockData createBlockData() { return StandInBlock.data(this); }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
    public static Material getMaterial(String name) { try { return valueOf(name); } catch (IllegalArgumentException e) { return null; } }
    public static Material matchMaterial(String name) {
        // Hyphens become underscores here, unlike Bukkit, which turns whitespace into underscores
        // and then drops other non-word characters, so "iron-axe" finds IRON_AXE only in this
        // stub.
        String n = name.trim().toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        return getMaterial(n);
    }
}
