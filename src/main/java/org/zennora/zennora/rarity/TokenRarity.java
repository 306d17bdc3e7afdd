/*
 * Immutable description of one rarity tier, holding name, color prefix, draw weight, lore
 * template, display name and default flag, with helpers that pass strings through
 * ColorUtil.format.
 */
package org.zennora.zennora.rarity;

import org.zennora.zennora.utils.ColorUtil;

public class TokenRarity {
    private final String name;
    private final String color;
    private final double chanceWeight;
    private final String loreFormat;
    private final String displayName;
    private final boolean isDefault;

    /**
     * Short form: display name equals name and the tier is not default.
     */
    public TokenRarity(String name, String color, double chanceWeight, String loreFormat) {
        this(name, color, chanceWeight, loreFormat, name, false);
    }

    public TokenRarity(String name, String color, double chanceWeight, String loreFormat, String displayName, boolean isDefault) {
        this.name = name;
        this.color = color;
        this.chanceWeight = chanceWeight;
        this.loreFormat = loreFormat;
        this.displayName = displayName;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColor() {
        return color;
    }

    public double getChanceWeight() {
        return chanceWeight;
    }

    public String getLoreFormat() {
        return loreFormat;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Replaces each {rarity} in the template with the display name, then applies color formatting.
     */
    public String getFormattedLore() {
        return ColorUtil.format(loreFormat.replace("{rarity}", displayName));
    }

    /**
     * The color code goes first so it tints the display name; getRaritySymbol does the same for
     * the diamond symbol.
     */
    public String getFormattedDisplayName() {
        return ColorUtil.format(color + displayName);
    }

    public String getRaritySymbol() {
        return ColorUtil.format(color + "⬥");
    }
}
