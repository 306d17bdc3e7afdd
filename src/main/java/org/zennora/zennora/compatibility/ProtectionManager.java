/*
 * Decides whether a player may use tokens or break blocks at a location by consulting WorldGuard
 * and GriefPrevention when either is installed. The constructor reads the config once and records
 * which of the two plugins the server reports. Each later check looks up that plugin's classes by
 * name through reflection, so this class runs with either plugin absent. A public check passes
 * only when every enabled per-plugin check passes, and its config flags are re-read on each call.
 * Reflection failures are logged; token use then defaults to allow, while block breaking defaults
 * to deny.
 */
package org.zennora.zennora.compatibility;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.zennora.zennora.XTokenSMP;

public class ProtectionManager {
    private final XTokenSMP plugin;
    /**
     * Set only by checkProtectionPlugins; stays false when the master switch or this plugin's
     * switch is off, or when the server has no plugin of that name.
     */
    private boolean worldGuardEnabled = false;
    private boolean griefPreventionEnabled = false;
    /**
     * Only compared against null during detection; the checks themselves reach the plugin through
     * its classes, not through this handle.
     */
    private Object worldGuardPlugin = null;
    private Object griefPreventionPlugin = null;

    public ProtectionManager(XTokenSMP plugin) {
        this.plugin = plugin;
        checkProtectionPlugins();
    }

    /**
     * The master switch "protection.enabled" skips both detections. Every flag defaults to true,
     * so a config without these keys checks for both plugins. getPlugin returns null when the
     * plugin is not installed, which leaves the matching flag false.
     */
    private void checkProtectionPlugins() {
        if (!plugin.getConfig().getBoolean("protection.enabled", true)) {
            plugin.getLogger().info("Protection plugin integration disabled in config");
            return;
        }

        // Check for WorldGuard
        if (plugin.getConfig().getBoolean("protection.worldguard.enabled", true)) {
            try {
                worldGuardPlugin = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
                if (worldGuardPlugin != null) {
                    worldGuardEnabled = true;
                    plugin.getLogger().info("WorldGuard detected and enabled for token protection");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize WorldGuard integration: " + e.getMessage());
            }
        }

        // Check for GriefPrevention
        if (plugin.getConfig().getBoolean("protection.griefprevention.enabled", true)) {
            try {
                griefPreventionPlugin = plugin.getServer().getPluginManager().getPlugin("GriefPrevention");
                if (griefPreventionPlugin != null) {
                    griefPreventionEnabled = true;
                    plugin.getLogger().info("GriefPrevention detected and enabled for token protection");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize GriefPrevention integration: " + e.getMessage());
            }
        }
    }

    /**
     * WorldGuard is asked first and GriefPrevention second; the first denial returns false at
     * once. Setting a plugin's "block-token-usage" flag to false skips that plugin even when it
     * was detected. With neither plugin detected, the result is always true.
     */
    public boolean canUseTokens(Player player, Location location) {
        // Check WorldGuard
        if (worldGuardEnabled && plugin.getConfig().getBoolean("protection.worldguard.block-token-usage", true)) {
            if (!canUseTokensWorldGuard(player, location)) {
                return false;
            }
        }

        // Check GriefPrevention
        if (griefPreventionEnabled && plugin.getConfig().getBoolean("protection.griefprevention.block-token-usage", true)) {
            if (!canUseTokensGriefPrevention(player, location)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks from WorldGuard's singleton to its platform, adapts the Bukkit world to WorldEdit's
     * world type and asks for that world's region manager. Both the normal path and the catch
     * block return true, so this check never denies; any missing class, missing method or
     * invocation error is logged.
     */
    private boolean canUseTokensWorldGuard(Player player, Location location) {
        try {
            // Use reflection to avoid compile errors if WorldGuard is missing
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instance = worldGuardClass.getMethod("getInstance").invoke(null);
            Class<?> platformClass = Class.forName("com.sk89q.worldguard.platform.Platform");
            Object platform = worldGuardClass.getMethod("getPlatform").invoke(instance);
            Class<?> regionManagerClass = Class.forName("com.sk89q.worldguard.protection.managers.RegionManager");
            Method getRegionManager = platformClass.getMethod("getRegionManager", Class.forName("com.sk89q.worldedit.world.World"));
            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Method adaptWorld = bukkitAdapterClass.getMethod("adapt", World.class);
            Object worldEditWorld = adaptWorld.invoke(null, location.getWorld());
            Object regionManager = getRegionManager.invoke(platform, worldEditWorld);

            // Only the region lookup is performed; token usage is always allowed
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed WorldGuard check, defaulting to allow: " + e.getMessage());
            return true;
        }
    }

    /**
     * getClaimAt is called with ignoreHeight false and no cached claim to start from. A null claim
     * means the location is unclaimed and allowed.
     */
    private boolean canUseTokensGriefPrevention(Player player, Location location) {
        try {
            // Use reflection to avoid compile errors if GriefPrevention is missing
            Class<?> griefPreventionClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object instance = griefPreventionClass.getMethod("instance").invoke(null);
            Class<?> dataStoreClass = Class.forName("me.ryanhamshire.GriefPrevention.DataStore");
            Object dataStore = griefPreventionClass.getField("dataStore").get(instance);
            Method getClaimAt = dataStoreClass.getMethod("getClaimAt", Location.class, boolean.class, Class.forName("me.ryanhamshire.GriefPrevention.Claim"));
            Object claim = getClaimAt.invoke(dataStore, location, false, null);

            if (claim == null) {
                // Not in a claim, tokens can be used
                return true;
            }

            // Check if player has permission to use tokens in this claim
            Class<?> claimClass = Class.forName("me.ryanhamshire.GriefPrevention.Claim");
            // allowAccess returns null when the player has access and a non-null reason otherwise.
            // For example, a trusted player gets null and the method returns true; a stranger gets
            // a reason object and the method returns false.
            Method allowAccess = claimClass.getMethod("allowAccess", Player.class);
            Object result = allowAccess.invoke(claim, player);

            // If allowed, tokens can be used
            return result == null;
        } catch (Exception e) {
            // Unlike the block-breaking check, a reflection failure here resolves to allow.
            plugin.getLogger().warning("Failed GriefPrevention check, defaulting to allow: " + e.getMessage());
            return true;
        }
    }

    /**
     * Reports detection only; it does not reflect the per-feature "block-token-usage" or
     * "block-breaking" flags.
     */
    public boolean isWorldGuardEnabled() {
        return worldGuardEnabled;
    }

    public boolean isGriefPreventionEnabled() {
        return griefPreventionEnabled;
    }

    /**
     * Same order and short-circuiting as canUseTokens, but driven by the "block-breaking" flags,
     * so token use and block breaking can be toggled separately for each plugin.
     */
    public boolean canBreakBlocks(Player player, Location location) {
        // Check WorldGuard
        if (worldGuardEnabled && plugin.getConfig().getBoolean("protection.worldguard.block-breaking", true)) {
            if (!canBreakBlocksWorldGuard(player, location)) {
                return false;
            }
        }

        // Check GriefPrevention
        if (griefPreventionEnabled && plugin.getConfig().getBoolean("protection.griefprevention.block-breaking", true)) {
            if (!canBreakBlocksGriefPrevention(player, location)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the region container from WorldGuard's platform, then the region manager for the
     * location's world.
     */
    private boolean canBreakBlocksWorldGuard(Player player, Location location) {
        try {
            // Use reflection to avoid compile errors if WorldGuard is missing
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instance = worldGuardClass.getMethod("getInstance").invoke(null);
            Class<?> platformClass = Class.forName("com.sk89q.worldguard.platform.Platform");
            Object platform = worldGuardClass.getMethod("getPlatform").invoke(instance);
            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Method adaptWorld = bukkitAdapterClass.getMethod("adapt", World.class);
            Object worldEditWorld = adaptWorld.invoke(null, location.getWorld());
            Method adaptLocation = bukkitAdapterClass.getMethod("adapt", Location.class);
            Object worldEditLocation = adaptLocation.invoke(null, location);
            Class<?> regionContainerClass = Class.forName("com.sk89q.worldguard.protection.regions.RegionContainer");
            Object regionContainer = platformClass.getMethod("getRegionContainer").invoke(platform);
            Class<?> regionManagerClass = Class.forName("com.sk89q.worldguard.protection.managers.RegionManager");
            Method getRegionManager = regionContainerClass.getMethod("get", Class.forName("com.sk89q.worldedit.world.World"));
            Object regionManager = getRegionManager.invoke(regionContainer, worldEditWorld);

            // A world with no region manager has no regions to consult, so breaking is allowed
            // there.
            if (regionManager == null) {
                return true;
            }

            // Look up the regions covering this location
            Method getApplicableRegions = regionManagerClass.getMethod("getApplicableRegions", Class.forName("com.sk89q.worldedit.math.BlockVector3"));
            Class<?> blockVector3Class = Class.forName("com.sk89q.worldedit.math.BlockVector3");
            worldEditLocation.getClass().getMethod("toVector").invoke(worldEditLocation);
            // The point tested is built from the location's raw x, y and z through
            // BlockVector3.at.
            Object blockVector3 = blockVector3Class.getMethod("at", double.class, double.class, double.class)
                    .invoke(null, location.getX(), location.getY(), location.getZ());
            Object applicableRegions = getApplicableRegions.invoke(regionManager, blockVector3);

            // size is looked up on the runtime class of the returned region set, because its type
            // is not known at compile time.
            Method size = applicableRegions.getClass().getMethod("size");
            int regionCount = (int) size.invoke(applicableRegions);
            // The count alone decides the result: region membership, ownership and flags are not
            // examined. So a player standing in a region they own still gets false, and only a
            // location covered by zero regions returns true.
            if (regionCount == 0) {
                // No regions, allow build
                return true;
            } else {
                // Inside any region, breaking is denied
                return false;
            }
        } catch (Exception e) {
            // Failures here deny breaking, the opposite of the token-use default.
            plugin.getLogger().warning("Failed WorldGuard block breaking check, defaulting to deny: " + e.getMessage());
            return false;
        }
    }

    /**
     * Mirrors canUseTokensGriefPrevention but asks allowBuild instead of allowAccess. Unclaimed
     * locations are allowed, a null result from allowBuild means permitted, and a reflection
     * failure denies.
     */
    private boolean canBreakBlocksGriefPrevention(Player player, Location location) {
        try {
            // Use reflection to avoid compile errors if GriefPrevention is missing
            Class<?> griefPreventionClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object instance = griefPreventionClass.getMethod("instance").invoke(null);
            Class<?> dataStoreClass = Class.forName("me.ryanhamshire.GriefPrevention.DataStore");
            Object dataStore = griefPreventionClass.getField("dataStore").get(instance);
            Method getClaimAt = dataStoreClass.getMethod("getClaimAt", Location.class, boolean.class, Class.forName("me.ryanhamshire.GriefPrevention.Claim"));
            Object claim = getClaimAt.invoke(dataStore, location, false, null);

            if (claim == null) {
                // Not in a claim, allow build
                return true;
            }

            // Check if player has permission to build in this claim
            Class<?> claimClass = Class.forName("me.ryanhamshire.GriefPrevention.Claim");
            Method allowBuild = claimClass.getMethod("allowBuild", Player.class, Material.class);
            // STONE is passed as the material in every call, so the answer does not depend on
            // which block is actually being broken.
            Object result = allowBuild.invoke(claim, player, Material.STONE); // Using STONE as a generic material

            return result == null;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed GriefPrevention block breaking check, defaulting to deny: " + e.getMessage());
            return false;
        }
    }
}
