package org.zennora.zennora.listeners;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.crafting.TokenRecipeManager;
import org.zennora.zennora.utils.ColorUtil;

/**
 * Gates crafting of items tagged as tokens. The token is only handed out when the 3x3 grid holds
 * the exact pattern: one netherite ingot in each corner, eight diamond blocks on each edge and a
 * qualifying center stack. Vanilla crafting is cancelled, and ingredients are taken and the token
 * given by hand.
 */
public class TokenCraftingListener implements Listener {
    
    private final XTokenSMP plugin;
    private final TokenRecipeManager recipeManager;
    
    public TokenCraftingListener(XTokenSMP plugin, TokenRecipeManager recipeManager) {
        this.plugin = plugin;
        this.recipeManager = recipeManager;
    }
    
    private boolean isMaterial(Material material, String name) {
        try {
            return (material == Material.valueOf(name));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Handle when items are placed in the crafting grid or output changes
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Check if crafting recipes are enabled
        if (!plugin.getConfigManager().isCraftingRecipesEnabled()) {
            return;
        }
        
        CraftingInventory inventory = event.getInventory();
        ItemStack result = inventory.getResult();
        
        // If result is a custom token, enforce strict validation
        if (result != null && isTokenItem(result)) {
            // STRICT VALIDATION: Only allow if EXACT recipe pattern is detected
            boolean isValidToken = validateTokenCraftingStrict(inventory);
            
            // Clearing the result means no token can be taken from an incomplete or overfilled
            // grid.
            if (!isValidToken) {
                // Remove the custom token result if not valid
                inventory.setResult(null);
                return;
            }
            
            // Valid token crafting - show recipe ready message
            if (event.getView().getPlayer() instanceof Player) {
                Player player = (Player) event.getView().getPlayer();
                // With no action bar manager the ready hint is skipped.
                if (plugin.getActionBarManager() != null) {
                    plugin.getActionBarManager().sendTemporaryActionBar(player, 
                        ColorUtil.format("&a&lToken Recipe Ready! &7Click to craft..."), 
                        60);
                }
            }
        }
    }
    
    /**
     * Handle token crafting completion
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCraftItem(CraftItemEvent event) {
        // Check if crafting recipes are enabled
        if (!plugin.getConfigManager().isCraftingRecipesEnabled()) {
            return;
        }
        
        // Check if crafter is a player
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        CraftingInventory inventory = event.getInventory();
        ItemStack result = inventory.getResult();
        
        // Ignore empty results
        if (result == null || result.getType() == Material.AIR) {
            return;
        }
        
        // If result is a custom token, validate and handle
        if (isTokenItem(result)) {
            // STRICT VALIDATION: Only allow if EXACT recipe pattern is detected
            boolean isValidToken = validateTokenCraftingStrict(inventory);
            
            // The grid is checked again at click time, so a result left from an earlier prepare
            // cannot be taken from a grid that no longer matches. When the grid is valid, the
            // event is still cancelled and the result is cloned before the grid changes. Recipe
            // amounts are then consumed once and the token is given directly, so each accepted
            // click yields exactly one token.
            if (!isValidToken) {
                // Cancel the crafting event
                event.setCancelled(true);
                player.sendMessage(ColorUtil.format("&c&lToken Crafting Failed! &7Invalid recipe ingredients."));
                return;
            }
            
            // Cancel the vanilla crafting
            event.setCancelled(true);
            
            // Get the token being crafted
            ItemStack craftedToken = result.clone();
            
            // Manually consume ingredients
            consumeCraftingIngredients(inventory);
            
            // Give the token to the player
            giveTokenToPlayer(player, craftedToken);
            
            // Play crafting effects
            handleSuccessfulTokenCrafting(player, craftedToken);
            
            // Clear the inventory result to prevent duplication
            inventory.setResult(null);
            return;
        }
    }
    
    /**
     * Check if the crafting inventory contains a token crafting recipe
     */
    private boolean isTokenCraftingRecipe(CraftingInventory inventory) {
        // This is the lenient form of the check: corners may hold any number of ingots and edges
        // eight or more diamond blocks. The strict checks below require exact counts.
        ItemStack[] matrix = inventory.getMatrix();
        
        // Check if we have exactly 9 slots
        if (matrix.length != 9) {
            // The 2x2 grid in the player's own inventory has only 4 slots, so tokens can only come
            // from a 3x3 table.
            return false;
        }
        
        // Check corners for netherite ingots
        if (!isNetherite(matrix[0]) || !isNetherite(matrix[2]) || 
            !isNetherite(matrix[6]) || !isNetherite(matrix[8])) {
            return false;
        }
        
        // Check sides for diamond blocks (8 each)
        if (!isDiamondBlock8(matrix[1]) || !isDiamondBlock8(matrix[3]) || 
            !isDiamondBlock8(matrix[5]) || !isDiamondBlock8(matrix[7])) {
            return false;
        }
        
        // Check center slot for valid token material
        ItemStack center = matrix[4];
        return center != null && 
               center.getType() != Material.AIR && 
               isValidTokenCenterMaterial(center);
    }
    
    /**
     * Validate that the crafting inventory contains EXACTLY the complete token recipe
     * This prevents accidental crafting with random items - ONLY exact pattern works
     */
    private boolean isCompleteTokenRecipe(CraftingInventory inventory) {
        // This applies the same rule as validateTokenCraftingStrict.
        ItemStack[] matrix = inventory.getMatrix();
        
        // Must have exactly 9 slots
        if (matrix.length != 9) {
            return false;
        }
        
        // Check corners: EXACTLY 1 netherite ingot each
        if (!isExactNetherite(matrix[0]) || !isExactNetherite(matrix[2]) || 
            !isExactNetherite(matrix[6]) || !isExactNetherite(matrix[8])) {
            return false;
        }
        
        // Check sides: EXACTLY 8 diamond blocks each
        if (!isExactDiamondBlock8(matrix[1]) || !isExactDiamondBlock8(matrix[3]) || 
            !isExactDiamondBlock8(matrix[5]) || !isExactDiamondBlock8(matrix[7])) {
            return false;
        }
        
        // Check center: a valid token center material
        ItemStack center = matrix[4];
        return isValidTokenCenterMaterial(center);
    }
    
    /**
     * STRICT: Validate token crafting with EXACT 3x3 replacement pattern.
     * Token must ONLY be craftable using this exact pattern.
     */
    private boolean validateTokenCraftingStrict(CraftingInventory inventory) {
        // Matrix slots run row by row: 0, 2, 6 and 8 are the corners, 1, 3, 5 and 7 the edges, and
        // 4 the center. Exact counts mean a corner holding 2 ingots or an edge holding 9 blocks
        // rejects the grid, so after consumption only the center can keep leftover items.
        ItemStack[] matrix = inventory.getMatrix();
        
        // Must have exactly 9 slots
        if (matrix.length != 9) {
            return false;
        }
        
        // EXACT PATTERN - Corners: EXACTLY 1 netherite ingot each
        if (!isExactNetherite(matrix[0]) || !isExactNetherite(matrix[2]) || 
            !isExactNetherite(matrix[6]) || !isExactNetherite(matrix[8])) {
            return false;
        }
        
        // EXACT PATTERN - Sides: EXACTLY 8 diamond blocks each
        if (!isExactDiamondBlock8(matrix[1]) || !isExactDiamondBlock8(matrix[3]) || 
            !isExactDiamondBlock8(matrix[5]) || !isExactDiamondBlock8(matrix[7])) {
            return false;
        }
        
        // Center: a valid token-defining item
        ItemStack center = matrix[4];
        return isValidTokenCenterMaterial(center);
    }
    
    /**
     * Validation method that redirects to the strict version
     */
    private boolean validateTokenCrafting(CraftingInventory inventory) {
        return validateTokenCraftingStrict(inventory);
    }
    
    /**
     * Check if an item is EXACTLY 1 netherite ingot
     */
    private boolean isExactNetherite(ItemStack item) {
        return item != null && item.getType() == Material.NETHERITE_INGOT && item.getAmount() == 1;
    }
    
    /**
     * Check if an item is EXACTLY 8 diamond blocks
     */
    private boolean isExactDiamondBlock8(ItemStack item) {
        return item != null && item.getType() == Material.DIAMOND_BLOCK && item.getAmount() == 8;
    }
    
    /**
     * Check if an item is any amount of netherite ingot
     */
    private boolean isNetherite(ItemStack item) {
        return item != null && item.getType() == Material.NETHERITE_INGOT;
    }
    
    /**
     * Check if an item is diamond blocks (8 or more)
     */
    private boolean isDiamondBlock8(ItemStack item) {
        return item != null && item.getType() == Material.DIAMOND_BLOCK && item.getAmount() >= 8;
    }
    
    /**
     * Check if the center material is valid for any token
     * Uses minimum amounts for specific tokens
     */
    private boolean isValidTokenCenterMaterial(ItemStack item) {
        // Each minimum here must match what consumeCenterMaterial takes. The center may hold more,
        // and the surplus stays in the grid.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        Material type = item.getType();
        int amount = item.getAmount();
        
        // Check for minimum amounts for certain tokens
        if (type == Material.RESPAWN_ANCHOR && amount >= 20) return true;
        if (type == Material.IRON_BLOCK && amount >= 20) return true;
        if (type == Material.COBWEB && amount >= 64) return true;
        if (type == Material.TNT && amount >= 64) return true;
        if (type == Material.TOTEM_OF_UNDYING && amount >= 1) return true;
        if (type == Material.HEART_OF_THE_SEA && amount >= 1) return true;
        if (type == Material.ELYTRA && amount >= 1) return true;
        if (type == Material.ENCHANTED_GOLDEN_APPLE && amount >= 1) return true;
        if (type == Material.HONEY_BLOCK && amount >= 64) return true;
        if (type == Material.BEACON && amount >= 1) return true;
        if (type == Material.EGG && amount >= 16) return true;
        // On a server without HEAVY_CORE the lookup yields null, and since an item type is never
        // null this line never matches.
        if (getMaterialSafe("HEAVY_CORE", null) == type && amount >= 1) return true;
        // Without MACE, a single iron sword qualifies in its place.
        if (getMaterialSafe("MACE", Material.IRON_SWORD) == type && amount >= 1) return true;
        if (type == Material.DRAGON_BREATH && amount >= 1) return true;
        if (type == Material.WITHER_SKELETON_SKULL && amount >= 1) return true;
        if (type == Material.CONDUIT && amount >= 1) return true;
        // Without WIND_CHARGE, 64 ghast tears qualify in its place.
        if (getMaterialSafe("WIND_CHARGE", Material.GHAST_TEAR) == type && amount >= 64) return true;
        if (type == Material.END_CRYSTAL && amount >= 1) return true;
        if (type == Material.NETHERITE_BLOCK && amount >= 1) return true;
        if (type == Material.SILENCE_ARMOR_TRIM_SMITHING_TEMPLATE && amount >= 1) return true;
        // Only the undyed SHULKER_BOX matches, because each dyed box is a separate material.
        if (type == Material.SHULKER_BOX && amount >= 1) return true;
        if (type == Material.SPECTRAL_ARROW && amount >= 64) return true;
        
        // Check for mob heads by specific type and minimum amount
        if (type == Material.CREEPER_HEAD && amount >= 1) return true;
        if (type == Material.ZOMBIE_HEAD && amount >= 1) return true;
        if (type == Material.PIGLIN_HEAD && amount >= 1) return true;
        if (type == Material.SKELETON_SKULL && amount >= 1) return true;
        if (type == Material.NETHER_STAR && amount >= 1) return true;
        
        return false;
    }
    
    /**
     * Safely get a material by name with fallback
     */
    private Material getMaterialSafe(String name, Material fallback) {
        // valueOf throws IllegalArgumentException for names this server's Material enum lacks, so
        // newer materials can be named without failing on older servers.
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
    
    /**
     * Check if an item is a custom token
     */
    private boolean isTokenItem(ItemStack item) {
        // An item counts as a token only if it carries a string under the token manager's key.
        // Name and material are not checked.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        PersistentDataContainer container = meta.getPersistentDataContainer();
        return container.has(plugin.getTokenManager().getTokenKey(), PersistentDataType.STRING);
    }
    
    /**
     * Manually consume crafting ingredients
     */
    private void consumeCraftingIngredients(CraftingInventory inventory) {
        ItemStack[] matrix = inventory.getMatrix();
        
        // Consume the recipe amount of each ingredient
        for (int i = 0; i < matrix.length; i++) {
            ItemStack item = matrix[i];
            // These amounts mirror the strict pattern, so exactly 1 ingot and 8 blocks leave those
            // slots empty. Slots reduced to zero are set to null before setMatrix writes the grid
            // back. For example, 30 iron blocks in the center leave 10.
            if (item != null && item.getType() != Material.AIR) {
                // Corners (netherite ingots) - consume 1 each
                if (i == 0 || i == 2 || i == 6 || i == 8) {
                    if (item.getType() == Material.NETHERITE_INGOT) {
                        item.setAmount(item.getAmount() - 1);
                        if (item.getAmount() <= 0) {
                            matrix[i] = null;
                        }
                    }
                }
                // Sides (diamond blocks) - consume 8 each
                else if (i == 1 || i == 3 || i == 5 || i == 7) {
                    if (item.getType() == Material.DIAMOND_BLOCK) {
                        item.setAmount(item.getAmount() - 8);
                        if (item.getAmount() <= 0) {
                            matrix[i] = null;
                        }
                    }
                }
                // Center (token material) - amount depends on the material
                else if (i == 4) {
                    // The center stack is reduced in place, so the null check after the call sees
                    // the new amount.
                    consumeCenterMaterial(item);
                    if (item.getAmount() <= 0) {
                        matrix[i] = null;
                    }
                }
            }
        }
        
        // Update inventory
        inventory.setMatrix(matrix);
    }
    
    /**
     * Consume the correct amount of center material based on token type
     */
    private void consumeCenterMaterial(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        
        Material type = item.getType();
        // These amounts must equal the minimums in isValidTokenCenterMaterial, or a grid could
        // pass validation and then take more or fewer items than it requires. For example, 16 eggs
        // are taken for the eggs token. GHAST_TEAR always costs 64 here, whether it stands in for
        // WIND_CHARGE or not.
        int amountToConsume = 1; // Default to 1
        
        // Consume 20 for specific tokens
        if (type == Material.RESPAWN_ANCHOR ||
            type == Material.IRON_BLOCK) {
            amountToConsume = 20;
        }
        // Consume 64 for specific tokens
        else if (type == Material.COBWEB ||
                type == Material.TNT ||
                type == Material.HONEY_BLOCK ||
                type == Material.SPECTRAL_ARROW ||
                getMaterialSafe("WIND_CHARGE", Material.GHAST_TEAR) == type ||
                type == Material.GHAST_TEAR) {
            amountToConsume = 64;
        }
        // Consume 16 for eggs token
        else if (type == Material.EGG) {
            amountToConsume = 16;
        }
        // All other tokens consume 1
        
        item.setAmount(item.getAmount() - amountToConsume);
    }
    
    /**
     * Give the token to the player
     */
    private void giveTokenToPlayer(Player player, ItemStack token) {
        // Check if inventory has space
        if (player.getInventory().firstEmpty() != -1) {
            // firstEmpty returns -1 when no slot is empty. In that case the token is dropped at
            // the player's location instead.
            player.getInventory().addItem(token);
        } else {
            // Drop at player's feet if inventory is full
            player.getWorld().dropItemNaturally(player.getLocation(), token);
            player.sendMessage(ColorUtil.format("&e&lInventory Full! &7Token dropped at your feet."));
        }
    }
    
    /**
     * Handle successful token crafting - play effects and sounds
     */
    private void handleSuccessfulTokenCrafting(Player player, ItemStack tokenItem) {
        // Play success sound
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.8f, 1.2f);
        
        // Resolve the token's display name
        String tokenName = "Unknown Token";
        // The fallback name only appears in the log line.
        if (tokenItem.hasItemMeta() && tokenItem.getItemMeta().hasDisplayName()) {
            tokenName = tokenItem.getItemMeta().getDisplayName();
        }
        
        // Log crafting
        plugin.getLogger().info("Player " + player.getName() + " successfully crafted: " + tokenName);
        
        // Spawn particle effects at player location
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The particles are spawned one tick later through the scheduler, 1 block above the
            // player's feet.
            player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, 
                player.getLocation().add(0, 1, 0), 10, 0.5, 0.5, 0.5, 0.1);
        }, 1L);
    }
}
