// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

public final class Color {
    public static final Color BLACK = fromRGB(0, 0, 0);
    private final int rgb;
    private Color(int rgb) { this.rgb = rgb; }
    public static Color fromRGB(int r, int g, int b) { return new Color((r << 16) | (g << 8) | b); }
    public int asRGB() { return rgb; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
}
