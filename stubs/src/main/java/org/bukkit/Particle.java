// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

public enum Particle {
    ASH, BLOCK_CRACK, BLOCK_DUST, BUBBLE_POP, CLOUD, COMPOSTER, CRIT, CRIT_MAGIC, DRAGON_BREATH, DRIP_WATER, ENCHANTMENT_TABLE, END_ROD, EXPLOSION_HUGE, EXPLOSION_LARGE, EXPLOSION_NORMAL, FALLING_DUST, FIREWORKS_SPARK, FLAME, HEART, LAVA, NOTE, PORTAL, REDSTONE, SLIME, SMOKE_LARGE, SMOKE_NORMAL, SNOWFLAKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SPELL_WITCH, SQUID_INK, SWEEP_ATTACK, TOTEM, VILLAGER_HAPPY, WATER_BUBBLE, WATER_DROP, WATER_SPLASH;
    /**
     * Only REDSTONE has a data type here; in Bukkit, BLOCK_CRACK, BLOCK_DUST and FALLING_DUST take
     * BlockData.
     */
    public Class<?> getDataType() { return this == REDSTONE ? DustOptions.class : Void.class; }
    public static class DustOptions {
        private final Color color; private final float size;
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
