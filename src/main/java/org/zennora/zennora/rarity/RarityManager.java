/*
 * Keeps rarity tiers, the tier key assigned to each token id, and a weighted list used to draw
 * tiers and tokens at random. Tiers come from the rarity-system config section, or from a built-in
 * six-tier set when that section is missing. loadRarityConfig runs from the constructor and from
 * reload. It rebuilds all three collections and then gives each unassigned token the default tier.
 * Draws pick a tier by weight, then a token of that tier uniformly, always leaving out the token
 * id admin.
 */
package org.zennora.zennora.rarity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class RarityManager {
    private final XTokenSMP plugin;
    /**
     * Tier definitions keyed by tier key, not by TokenRarity name; insertion order decides which
     * flagged default is found first and which key removeRarity falls back to.
     */
    private final Map<String, TokenRarity> rarities = new LinkedHashMap<>();
    /**
     * Token id to tier key; loading and assignTokenRarity only store keys present in rarities at
     * that moment.
     */
    private final Map<String, String> tokenRarityMap = new HashMap<>();
    /**
     * One key and weight pair per tier, kept alongside rarities; list order sets the cumulative
     * ranges walked by getRandomRarity.
     */
    private final List<WeightedRarity> weightedRarities = new ArrayList<>();
    private boolean raritySystemEnabled = true;
    
    private static class WeightedRarity {
        private final String rarityKey;
        private final double weight;
        
        public WeightedRarity(String rarityKey, double weight) {
            this.rarityKey = rarityKey;
            this.weight = weight;
        }
        
        public String getRarityKey() { return rarityKey; }
        public double getWeight() { return weight; }
    }

    public RarityManager(XTokenSMP plugin) {
        this.plugin = plugin;
        loadRarityConfig();
    }

    /**
     * With no rarity-system section it delegates to setupDefaultRarities; otherwise it reads the
     * enabled flag, clears and refills all three collections, and ends with
     * autoAssignDefaultRarities.
     */
    public void loadRarityConfig() {
        ConfigurationSection raritySection = plugin.getConfig().getConfigurationSection("rarity-system");
        if (raritySection == null) {
            plugin.getLogger().info("Rarity system not configured - setting up comprehensive default system");
            setupDefaultRarities();
            return;
        }

        raritySystemEnabled = raritySection.getBoolean("enabled", true);
        // Returning here skips the clears below, so earlier contents stay in the maps, while the
        // false flag makes getRandomRarity and getTokenRarity return null.
        if (!raritySystemEnabled) {
            plugin.getLogger().info("Rarity system is disabled in config");
            return;
        }

        rarities.clear();
        tokenRarityMap.clear();
        weightedRarities.clear();

        // Load rarities
        ConfigurationSection raritiesSection = raritySection.getConfigurationSection("rarities");
        if (raritiesSection != null) {
            // A child that is not a section yields null and is skipped; a missing name falls back
            // to the key, and a missing display name to the name.
            for (String rarityKey : raritiesSection.getKeys(false)) {
                ConfigurationSection rarity = raritiesSection.getConfigurationSection(rarityKey);
                if (rarity != null) {
                    String name = rarity.getString("name", rarityKey);
                    String displayName = rarity.getString("display-name", name);
                    String color = rarity.getString("color", "&7");
                    double weight = rarity.getDouble("chance-weight", 1.0);
                    String loreFormat = rarity.getString("lore-format", "{color}⬥ {rarity}");
                    boolean isDefault = rarity.getBoolean("default", false);

                    TokenRarity tokenRarity = new TokenRarity(name, color, weight, loreFormat, displayName, isDefault);
                    rarities.put(rarityKey, tokenRarity);
                    weightedRarities.add(new WeightedRarity(rarityKey, weight));
                }
            }
        }

        // Load token assignments from config
        ConfigurationSection tokensSection = raritySection.getConfigurationSection("token-assignments");
        if (tokensSection != null) {
            for (String tokenId : tokensSection.getKeys(false)) {
                String rarityKey = tokensSection.getString(tokenId);
                // An assignment whose value is missing or names a tier not loaded above is
                // dropped, so tiers must be read first.
                if (rarityKey != null && rarities.containsKey(rarityKey)) {
                    tokenRarityMap.put(tokenId, rarityKey);
                }
            }
        }

        // Auto-assign any tokens that don't have rarities to appropriate defaults
        autoAssignDefaultRarities();
    }

    /**
     * Built-in six tiers with common flagged as default; weights total 107, so common is drawn
     * about 50 times in 107 and mythic about once.
     */
    private void setupDefaultRarities() {
        rarities.clear();
        tokenRarityMap.clear();
        weightedRarities.clear();

        // Default rarity system with 6 tiers
        rarities.put("common", new TokenRarity("common", "&#AAAAAA", 50.0, "&#AAAAAA⬥ {rarity}", "Common", true));
        rarities.put("uncommon", new TokenRarity("uncommon", "&#55FF55", 30.0, "&#55FF55⬥ {rarity}", "Uncommon", false));
        rarities.put("rare", new TokenRarity("rare", "&#5555FF", 15.0, "&#5555FF⬥ {rarity}", "Rare", false));
        rarities.put("epic", new TokenRarity("epic", "&#AA00AA", 8.0, "&#AA00AA⬥ {rarity}", "Epic", false));
        rarities.put("legendary", new TokenRarity("legendary", "&#FFAA00", 3.0, "&#FFAA00⬥ {rarity}", "Legendary", false));
        rarities.put("mythic", new TokenRarity("mythic", "&#FF5555", 1.0, "&#FF5555⬥ {rarity}", "Mythic", false));

        // Set weighted rarities
        weightedRarities.add(new WeightedRarity("common", 50.0));
        weightedRarities.add(new WeightedRarity("uncommon", 30.0));
        weightedRarities.add(new WeightedRarity("rare", 15.0));
        weightedRarities.add(new WeightedRarity("epic", 8.0));
        weightedRarities.add(new WeightedRarity("legendary", 3.0));
        weightedRarities.add(new WeightedRarity("mythic", 1.0));

        autoAssignDefaultRarities();
        plugin.getLogger().info("Using enhanced default rarity system with 6 tiers");
    }

    /**
     * Walks cumulative weights against one random value. With the defaults the total is 107 and
     * the bounds are 50, 80, 95, 103, 106, 107, so a value of 82.4 passes 50 and 80 and stops at
     * rare.
     */
    public String getRandomRarity() {
        if (!raritySystemEnabled || weightedRarities.isEmpty()) {
            return null;
        }

        double totalWeight = weightedRarities.stream().mapToDouble(WeightedRarity::getWeight).sum();
        double randomValue = ThreadLocalRandom.current().nextDouble() * totalWeight;
        
        double currentWeight = 0.0;
        for (WeightedRarity weightedRarity : weightedRarities) {
            currentWeight += weightedRarity.getWeight();
            if (randomValue <= currentWeight) {
                return weightedRarity.getRarityKey();
            }
        }
        
        // Fallback to last rarity
        return weightedRarities.get(weightedRarities.size() - 1).getRarityKey();
    }

    /**
     * Resolves the id through tokenRarityMap and then through rarities, so an assigned key no
     * longer in rarities also gives null.
     */
    public TokenRarity getTokenRarity(String tokenId) {
        if (!raritySystemEnabled) {
            return null; // Return null instead of a default rarity
        }
        String rarityKey = tokenRarityMap.get(tokenId);
        return rarityKey != null ? rarities.get(rarityKey) : null; // No default - return null if not assigned
    }

    /**
     * Unknown tier keys are ignored without any message; an existing assignment for the id is
     * replaced.
     */
    public void assignTokenRarity(String tokenId, String rarityKey) {
        if (rarities.containsKey(rarityKey)) {
            tokenRarityMap.put(tokenId, rarityKey);
        }
    }

    /**
     * Returns the map's live key view, so later loads or removals show through to a caller holding
     * it.
     */
    public Set<String> getRarityKeys() {
        return rarities.keySet();
    }

    public TokenRarity getRarity(String key) {
        return rarities.get(key);
    }

    public boolean isRaritySystemEnabled() {
        return raritySystemEnabled;
    }
    
    /**
     * Returns early when the token manager is null or no default TokenRarity exists, leaving
     * tokens unassigned until a later load.
     */
    private void autoAssignDefaultRarities() {
        if (plugin.getTokenManager() == null) return;
        
        TokenRarity defaultRarity = getDefaultRarity();
        if (defaultRarity == null) return;
        
        for (MobToken token : plugin.getTokenManager().getAllTokens()) {
            String tokenId = token.getId();
            // Skip admin token and tokens that already have rarities
            if ("admin".equals(tokenId) || tokenRarityMap.containsKey(tokenId)) {
                continue;
            }
            
            // Assign to default rarity
            tokenRarityMap.put(tokenId, getDefaultRarityKey());
        }
    }
    
    /**
     * First flagged tier in insertion order, otherwise the tier stored under key common, which is
     * null if there is none.
     */
    public TokenRarity getDefaultRarity() {
        return rarities.values().stream()
            .filter(TokenRarity::isDefault)
            .findFirst()
            .orElse(rarities.get("common")); // Fallback to common if no default set
    }
    
    /**
     * Key counterpart of getDefaultRarity: first flagged key in insertion order, otherwise the
     * literal common.
     */
    public String getDefaultRarityKey() {
        return rarities.entrySet().stream()
            .filter(entry -> entry.getValue().isDefault())
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse("common"); // Fallback to common
    }
    
    /**
     * Resolves each id assigned to rarityKey through the token manager, leaving out unresolved ids
     * and admin; order follows HashMap iteration.
     */
    public List<MobToken> getTokensForRarity(String rarityKey) {
        List<MobToken> tokensForRarity = new ArrayList<>();
        
        for (Map.Entry<String, String> entry : tokenRarityMap.entrySet()) {
            if (entry.getValue().equals(rarityKey)) {
                MobToken token = plugin.getTokenManager().getToken(entry.getKey());
                if (token != null && !"admin".equals(token.getId())) {
                    tokensForRarity.add(token);
                }
            }
        }
        
        return tokensForRarity;
    }
    
    /**
     * When disabled or without tiers it ignores rarity and picks uniformly among all non-admin
     * tokens, returning null if none exist.
     */
    public MobToken getRandomTokenByRarity() {
        if (!raritySystemEnabled || weightedRarities.isEmpty()) {
            // Fallback to random token if rarity system is disabled
            List<MobToken> allTokens = plugin.getTokenManager().getAllTokens();
            if (allTokens.isEmpty()) return null;
            
            // Filter out admin token
            List<MobToken> nonAdminTokens = allTokens.stream()
                .filter(token -> !"admin".equals(token.getId()))
                .collect(Collectors.toList());
            
            if (nonAdminTokens.isEmpty()) return null;
            return nonAdminTokens.get(ThreadLocalRandom.current().nextInt(nonAdminTokens.size()));
        }
        
        String selectedRarity = getRandomRarity();
        if (selectedRarity == null) return null; // Shouldn't happen, but just in case
        
        List<MobToken> tokensForRarity = getTokensForRarity(selectedRarity);
        // A drawn tier with no tokens leads to a fresh draw of both tier and token through a
        // recursive call.
        if (tokensForRarity.isEmpty()) {
            // Try another random rarity
            return getRandomTokenByRarity();
        }
        
        return tokensForRarity.get(ThreadLocalRandom.current().nextInt(tokensForRarity.size()));
    }
    
    /**
     * Create or update a rarity programmatically
     */
    public void createOrUpdateRarity(String key, String name, String displayName, String color, double weight, String loreFormat) {
        // The replacement is never flagged default, so updating the default tier this way clears
        // its flag. In the weighted list the key is re-added at the end, moving its range without
        // changing its chance.
        TokenRarity newRarity = new TokenRarity(name, color, weight, loreFormat, displayName, false);
        rarities.put(key, newRarity);
        
        // Update weighted rarities
        weightedRarities.removeIf(wr -> wr.getRarityKey().equals(key));
        weightedRarities.add(new WeightedRarity(key, weight));
        
        plugin.getLogger().info("Created/Updated rarity: " + key + " with weight " + weight);
    }
    
    /**
     * Remove a rarity and reassign its tokens to default
     */
    public void removeRarity(String key) {
        // The target key is chosen before rarities.remove, since removing the default first would
        // change getDefaultRarityKey. If the removed tier is the only one, orElse(key) leaves its
        // tokens on the removed key.
        if (!rarities.containsKey(key)) return;
        
        // The default, or the first rarity left when the default itself is removed
        String defaultKey = !getDefaultRarityKey().equals(key) ? getDefaultRarityKey()
            : rarities.keySet().stream().filter(k -> !k.equals(key)).findFirst().orElse(key);
        
        // Reassign all tokens with this rarity to default
        tokenRarityMap.entrySet().stream()
            .filter(entry -> entry.getValue().equals(key))
            .forEach(entry -> entry.setValue(defaultKey));
        
        // Remove the rarity
        rarities.remove(key);
        weightedRarities.removeIf(wr -> wr.getRarityKey().equals(key));
        
        plugin.getLogger().info("Removed rarity: " + key + " and reassigned tokens to default");
    }
    
    /**
     * Get all rarities for management
     */
    public Collection<TokenRarity> getAllRarities() {
        return rarities.values();
    }
    
    /**
     * Get rarity statistics
     */
    public String getRarityStats() {
        // Counts each tier's tokens by scanning all assignments; key rare, display name Rare,
        // weight 15 and three tokens give the line - rare (Rare): Weight 15.0, Tokens: 3.
        StringBuilder stats = new StringBuilder();
        stats.append("Rarity System Statistics:\n");
        stats.append("System Enabled: ").append(raritySystemEnabled).append("\n");
        stats.append("Total Rarities: ").append(rarities.size()).append("\n");
        stats.append("Token Assignments: ").append(tokenRarityMap.size()).append("\n");
        
        for (Map.Entry<String, TokenRarity> entry : rarities.entrySet()) {
            TokenRarity rarity = entry.getValue();
            long tokenCount = tokenRarityMap.values().stream()
                .filter(r -> r.equals(entry.getKey()))
                .count();
            
            stats.append(String.format("- %s (%s): Weight %.1f, Tokens: %d\n", 
                entry.getKey(), rarity.getDisplayName(), rarity.getChanceWeight(), tokenCount));
        }
        
        return stats.toString();
    }
    
    /**
     * Reload rarity configuration
     */
    public void reload() {
        loadRarityConfig();
    }
}
