/*
 * Registers every token once at construction and lets the rest of the plugin look tokens up by id
 * or by display name. A map keyed by lowercased id gives case-insensitive id lookups, while a list
 * keeps registration order for name searches and listings. The manager also holds the plugin's
 * token_id key, the same key MobToken uses to tag token items.
 */
package org.zennora.zennora.tokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.implementations.BatToken;
import org.zennora.zennora.tokens.implementations.BeeToken;
import org.zennora.zennora.tokens.implementations.BlazeToken;
import org.zennora.zennora.tokens.implementations.ChickenToken;
import org.zennora.zennora.tokens.implementations.CreeperToken;
import org.zennora.zennora.tokens.implementations.EnderDragonToken;
import org.zennora.zennora.tokens.implementations.EnderGuardianToken;
import org.zennora.zennora.tokens.implementations.EndermanToken;
import org.zennora.zennora.tokens.implementations.EvokerToken;
import org.zennora.zennora.tokens.implementations.FrogToken;
import org.zennora.zennora.tokens.implementations.GuardianToken;
import org.zennora.zennora.tokens.implementations.HorseToken;
import org.zennora.zennora.tokens.implementations.IronGolemToken;
import org.zennora.zennora.tokens.implementations.PigToken;
import org.zennora.zennora.tokens.implementations.PillagerToken;
import org.zennora.zennora.tokens.implementations.RavagerToken;
import org.zennora.zennora.tokens.implementations.ShulkerToken;
import org.zennora.zennora.tokens.implementations.SkeletonToken;
import org.zennora.zennora.tokens.implementations.SnowGolemToken;
import org.zennora.zennora.tokens.implementations.SpiderToken;
import org.zennora.zennora.tokens.implementations.SquidToken;
import org.zennora.zennora.tokens.implementations.VindicatorToken;
import org.zennora.zennora.tokens.implementations.WardenToken;
import org.zennora.zennora.tokens.implementations.WitchToken;
import org.zennora.zennora.tokens.implementations.WitherSkeletonToken;
import org.zennora.zennora.tokens.implementations.WolfToken;
import org.zennora.zennora.tokens.implementations.ZombieToken;

public class TokenManager {
    private final XTokenSMP plugin;
    /**
     * Lookup by id; keys are lowercased on insert and on query, so case never matters.
     */
    private final Map<String, MobToken> tokens = new HashMap<>();
    /**
     * Registration order matters: name searches return the first match in this list.
     */
    private final List<MobToken> tokenList = new ArrayList<>();
    private final NamespacedKey tokenKey;

    public TokenManager(XTokenSMP plugin) {
        this.plugin = plugin;
        this.tokenKey = new NamespacedKey(plugin, "token_id");
        // All tokens are created here, so the manager is fully populated as soon as the
        // constructor returns.
        registerTokens();
    }

    private void registerTokens() {
        registerToken(new ZombieToken(plugin));
        registerToken(new SkeletonToken(plugin));
        registerToken(new SpiderToken(plugin));
        registerToken(new PigToken(plugin));
        registerToken(new CreeperToken(plugin));
        registerToken(new BlazeToken(plugin));
        registerToken(new GuardianToken(plugin));
        registerToken(new SnowGolemToken(plugin));
        registerToken(new WitherSkeletonToken(plugin));
        registerToken(new BatToken(plugin));
        registerToken(new WolfToken(plugin));
        registerToken(new SquidToken(plugin));
        registerToken(new EndermanToken(plugin));
        registerToken(new BeeToken(plugin));
        registerToken(new HorseToken(plugin));
        registerToken(new ChickenToken(plugin));

        registerToken(new RavagerToken(plugin));
        registerToken(new WardenToken(plugin));
        registerToken(new WitchToken(plugin));

        registerToken(new EnderDragonToken(plugin));
        registerToken(new EnderGuardianToken(plugin));

        registerToken(new EvokerToken(plugin));
        registerToken(new FrogToken(plugin));
        registerToken(new IronGolemToken(plugin));
        registerToken(new PillagerToken(plugin));
        registerToken(new ShulkerToken(plugin));
        registerToken(new VindicatorToken(plugin));

        // The admin token is registered last, so a partial name search reaches it only if no
        // earlier token name contains the text.
        registerToken(new AdminToken(plugin));
    }

    /**
     * A duplicate id replaces the map entry but still appends to the list, which leaves both
     * objects listed.
     */
    private void registerToken(MobToken token) {
        tokens.put(token.getId().toLowerCase(), token);
        tokenList.add(token);
    }

    public MobToken getToken(String id) {
        // Returns null for an unknown id; a null id throws because of the lowercase call.
        return tokens.get(id.toLowerCase());
    }

    public MobToken getTokenByName(String name) {
        // Underscores become spaces so command-style input matches display names. For example,
        // admin_token becomes admin token, which equals the lowercased name Admin Token in the
        // first pass.
        String searchName = name.toLowerCase().replace('_', ' ');

        for (MobToken token : tokenList) {
            if (token.getName().toLowerCase().equals(searchName + " token") ||
                    token.getName().toLowerCase().equals(searchName)) {
                return token;
            }
        }

        // Substring fallback, used only if no exact match was found. It returns the first
        // registered token whose lowercased name contains the text, so a short input can match an
        // unexpected token.
        for (MobToken token : tokenList) {
            if (token.getName().toLowerCase().contains(searchName)) {
                return token;
            }
        }

        return null;
    }

    public List<MobToken> getAllTokens() {
        // Returns the internal list itself, so changes made by a caller alter the manager's
        // contents.
        return tokenList;
    }

    public List<String> getAllTokenIds() {
        // Ids are copied into a new list in registration order and keep their original case,
        // unlike the map keys.
        List<String> tokenIds = new ArrayList<>();
        for (MobToken token : tokenList) {
            tokenIds.add(token.getId());
        }
        return tokenIds;
    }

    public NamespacedKey getTokenKey() {
        return tokenKey;
    }
}
