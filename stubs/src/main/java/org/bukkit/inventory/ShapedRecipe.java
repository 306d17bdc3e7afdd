// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows;
    /**
     * Ingredients are plain ItemStacks here; Bukkit also accepts RecipeChoice ingredients through
     * a setIngredient overload and getChoiceMap, which this stub lacks.
     */
    private final Map<Character, ItemStack> ingredients = new HashMap<>();
    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key; this.output = result.clone();
    }
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int len = shape[0].length();
        Map<Character, ItemStack> keep = new HashMap<>();
        for (String row : shape) {
            if (row == null || row.length() < 1 || row.length() > 3 || row.length() != len) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, all the same length");
            for (char c : row.toCharArray()) keep.put(c, ingredients.get(c));
        }
        ingredients.clear(); ingredients.putAll(keep);
        rows = shape.clone();
        return this;
    }
    public ShapedRecipe setIngredient(char key, Material ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape:" + key);
        ingredients.put(key, new ItemStack(ingredient, 1));
        return this;
    }
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> m = new HashMap<>();
        ingredients.forEach((k, v) -> m.put(k, v == null ? null : v.clone()));
        return m;
    }
    public String[] getShape() { return rows.clone(); }
    public ItemStack getResult() { return output.clone(); }
    public NamespacedKey getKey() { return key; }
}
