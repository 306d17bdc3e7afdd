// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
    double getDefaultValue();
}
