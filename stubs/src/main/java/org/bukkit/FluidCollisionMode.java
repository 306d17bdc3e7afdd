// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
