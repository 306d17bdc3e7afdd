/*
 * Registers a shaped crafting recipe for each mob token when constructed, fetching each token's
 * item from the plugin's token manager, which must already be available at that point. Each recipe
 * uses the same ring of netherite ingots and diamond blocks around a token-specific center
 * material. Successful registrations are tracked by token id in two maps, one for the recipe key
 * and one for the center item with its required amount. unregisterAllRecipes removes the recipes
 * from the server and empties both maps. The query methods read only these maps.
 */
package org.zennora.zennora.crafting;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class TokenRecipeManager {
    private final XTokenSMP plugin;
    /**
     * Holds only recipes that Bukkit accepted; a failed or skipped token has no entry here.
     */
    private final Map<String, NamespacedKey> registeredRecipes = new HashMap<>();
    /**
     * Uses the same keys as registeredRecipes; each value is the center material stacked to the
     * amount given at registration.
     */
    private final Map<String, ItemStack> centerItems = new HashMap<>();

    public TokenRecipeManager(XTokenSMP plugin) {
        this.plugin = plugin;
        registerAllTokenRecipes();
    }

    // Compatibility Helper
    private Material getMaterial(String name, Material fallback) {
        // Looks the constant up by name at runtime, so a material missing from the running
        // server's enum yields the fallback and a warning instead of an error.
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Material " + name + " not found, using fallback: " + fallback.name());
            return fallback;
        }
    }

    /**
     * Makes 27 registration calls. Any token id the token manager does not know is skipped with a
     * warning, so getRegisteredRecipeCount can be lower than 27.
     */
    private void registerAllTokenRecipes() {
        registerTokenRecipe("creeper", Material.CREEPER_HEAD, 1);
        registerTokenRecipe("zombie", Material.ZOMBIE_HEAD, 1);
        registerTokenRecipe("enderman", Material.PIGLIN_HEAD, 1);
        registerTokenRecipe("skeleton", Material.SKELETON_SKULL, 1);
        registerTokenRecipe("wither_skeleton", Material.NETHER_STAR, 1);

        registerTokenRecipe("wolf", Material.RESPAWN_ANCHOR, 20);
        registerTokenRecipe("spider", Material.COBWEB, 64);
        registerTokenRecipe("pig", Material.TNT, 64);

        registerTokenRecipe("blaze", Material.TOTEM_OF_UNDYING, 1);
        registerTokenRecipe("guardian", Material.HEART_OF_THE_SEA, 1);
        registerTokenRecipe("snow_golem", Material.IRON_BLOCK, 20);
        registerTokenRecipe("bat", Material.ELYTRA, 1);
        registerTokenRecipe("squid", Material.ENCHANTED_GOLDEN_APPLE, 1);
        registerTokenRecipe("bee", Material.HONEY_BLOCK, 64);
        registerTokenRecipe("horse", Material.BEACON, 1);
        registerTokenRecipe("chicken", Material.EGG, 16);

        // Materials missing on older versions fall back to alternatives
        registerTokenRecipe("ravager", getMaterial("HEAVY_CORE", Material.IRON_BLOCK), 1);
        registerTokenRecipe("warden", getMaterial("MACE", Material.IRON_SWORD), 1);
        registerTokenRecipe("witch", Material.DRAGON_BREATH, 1);
        registerTokenRecipe("ender_dragon", Material.WITHER_SKELETON_SKULL, 1);
        registerTokenRecipe("ender_guardian", Material.CONDUIT, 1);
        registerTokenRecipe("evoker", getMaterial("WIND_CHARGE", Material.GHAST_TEAR), 64);
        registerTokenRecipe("frog", Material.END_CRYSTAL, 1);
        registerTokenRecipe("iron_golem", Material.NETHERITE_BLOCK, 1);
        registerTokenRecipe("pillager", Material.SILENCE_ARMOR_TRIM_SMITHING_TEMPLATE, 1);
        registerTokenRecipe("shulker", Material.SHULKER_BOX, 1);
        registerTokenRecipe("vindicator", Material.SPECTRAL_ARROW, 64);
    }

    private void registerTokenRecipe(String tokenId, Material centerItem, int requiredAmount) {
        MobToken token = plugin.getTokenManager().getToken(tokenId);
        if (token == null) {
            plugin.getLogger().warning("Could not find token: " + tokenId);
            return;
        }

        // Keys live in the plugin's namespace with a fixed suffix; for example, "wolf" gets
        // "wolf_token_recipe".
        NamespacedKey key = new NamespacedKey(plugin, tokenId + "_token_recipe");
        ItemStack result = token.getItemStack();

        // Create shaped recipe
        ShapedRecipe recipe = new ShapedRecipe(key, result);

        // Pattern:
        // A B A
        // B C B
        // A B A
        // Where A = Netherite Ingot, B = Diamond Block, C = Center Item

        recipe.shape("ABA", "BCB", "ABA");
        recipe.setIngredient('A', Material.NETHERITE_INGOT);
        recipe.setIngredient('B', Material.DIAMOND_BLOCK);
        // A shaped-recipe slot matches by material and takes one item, so requiredAmount does not
        // reach the recipe; it is only stored in centerItems.
        recipe.setIngredient('C', centerItem);

        // Register recipe
        try {
            // The maps are updated only after addRecipe succeeds; if it throws, the failure is
            // logged and the token stays untracked.
            Bukkit.addRecipe(recipe);
            registeredRecipes.put(tokenId, key);
            centerItems.put(tokenId, new ItemStack(centerItem, requiredAmount));
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register recipe for " + tokenId + ": " + e.getMessage());
        }
    }

    /**
     * Both maps are cleared even when some removals fail, so keys whose removal failed are no
     * longer tracked here.
     */
    public void unregisterAllRecipes() {
        for (NamespacedKey key : registeredRecipes.values()) {
            try {
                Bukkit.removeRecipe(key);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to unregister recipe: " + key.getKey());
            }
        }
        registeredRecipes.clear();
        centerItems.clear();
        plugin.getLogger().info("Unregistered all token recipes");
    }

    public boolean isTokenRecipe(NamespacedKey key) {
        // Scans all stored keys; NamespacedKey equality compares namespace and key, so a key
        // rebuilt from the same strings also matches.
        return registeredRecipes.containsValue(key);
    }

    public int getRegisteredRecipeCount() {
        return registeredRecipes.size();
    }

    // The centre item of a token's recipe, in its required amount (null if not registered)
    public ItemStack getCenterItem(String tokenId) {
        // Returns the stored ItemStack itself, so a caller that changes its amount or type changes
        // what later calls return.
        return centerItems.get(tokenId);
    }
}
