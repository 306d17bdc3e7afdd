/*
 * Base for every token: it holds a token's fixed settings, resolves cooldowns and heart values
 * from configuration when that is available, and builds the paper item players carry. Subclasses
 * supply the two ability actions and may override item creation. createTokenItem reads the
 * getters, so the lore reflects config values at the moment the item is built. The item is tagged
 * with the token id under the plugin's token_id key, the same key TokenManager builds.
 */
package org.zennora.zennora.tokens;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.rarity.TokenRarity;
import org.zennora.zennora.utils.ColorUtil;

public abstract class MobToken {
    protected final XTokenSMP plugin;
    protected final String id;
    protected final String name;
    protected final String abilityName;
    protected final String effectDescription;
    /**
     * The cooldown fields hold constructor defaults only; the getters below prefer the config
     * manager whenever it exists.
     */
    protected final int cooldown;
    protected final String secondaryAbilityName;
    protected final String secondaryEffectDescription;
    protected final int secondaryCooldown;
    protected final int customModelData;
    protected final int heartValue;

    public MobToken(XTokenSMP plugin, String id, String name, String abilityName, String effectDescription,
                    int cooldown, String secondaryAbilityName, String secondaryEffectDescription,
                    int secondaryCooldown, int customModelData, int heartValue) {
        this.plugin = plugin;
        this.id = id;
        this.name = name;
        this.abilityName = abilityName;
        this.effectDescription = effectDescription;
        this.cooldown = cooldown;
        this.secondaryAbilityName = secondaryAbilityName;
        this.secondaryEffectDescription = secondaryEffectDescription;
        this.secondaryCooldown = secondaryCooldown;
        this.customModelData = customModelData;
        this.heartValue = heartValue;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbilityName() {
        return abilityName;
    }

    public String getEffectDescription() {
        return effectDescription;
    }

    public String getSecondaryAbilityName() {
        return secondaryAbilityName;
    }

    public String getSecondaryEffectDescription() {
        return secondaryEffectDescription;
    }

    /**
     * Once a config manager exists, its value always wins even if it differs from the constructor
     * default; the field is used only while getConfigManager returns null.
     */
    public int getCooldown() {
        if (plugin.getConfigManager() != null) {
            return plugin.getConfigManager().getTokenCooldown(id);
        }
        return cooldown;
    }

    public int getSecondaryCooldown() {
        if (plugin.getConfigManager() != null) {
            return plugin.getConfigManager().getTokenSecondaryCooldown(id);
        }
        return secondaryCooldown;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    /**
     * Reads tokens.health-system.health-values.<id>, which defaults to -1. A positive config value
     * is halved by integer division, so 20 gives 10 and 7 gives 3; zero, negative or missing
     * values fall back to the constructor value.
     */
    public int getHeartValue() {
        int configValue = plugin.getConfig().getInt("tokens.health-system.health-values." + id, -1);
        if (configValue > 0) {
            return configValue / 2;
        }
        return this.heartValue;
    }

    /**
     * Always true here; subclasses can override it to return false.
     */
    public boolean shouldApplyImmediateCooldown() {
        return true;
    }

    public ItemStack createTokenItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtil.format("&6" + name));

        List<String> lore = new ArrayList<>();

        // Rarity lines are added only when the id is not admin, a rarity manager exists, the
        // rarity system is enabled and a rarity is found for this id. Otherwise the lore starts
        // with the blank line below.
        if (!"admin".equals(id) && plugin.getRarityManager() != null && plugin.getRarityManager().isRaritySystemEnabled()) {
            TokenRarity tokenRarity = plugin.getRarityManager().getTokenRarity(id);
            if (tokenRarity != null) {
                lore.add("");
                lore.add(tokenRarity.getFormattedLore());
            }
        }

        lore.add("");
        // Hearts and cooldowns come from the getters, not the fields, so config overrides appear
        // on newly built items but not on items that were built earlier.
        lore.add("§x§F§F§5§5§5§5" + getHeartValue() + " ❤");
        lore.add("");
        lore.add("§x§5§5§F§F§5§5Primary Ability: §x§F§F§F§F§F§F" + abilityName);
        lore.add("§x§5§5§F§F§F§FCooldown: §x§F§F§F§F§F§F" + getCooldown() + " seconds");
        lore.add("§x§F§F§F§F§5§5Shift + Right Click");
        lore.add("");
        lore.add("§x§A§A§5§5§F§FSecondary Ability: §x§F§F§F§F§F§F" + secondaryAbilityName);
        lore.add("§x§5§5§F§F§F§FCooldown: §x§F§F§F§F§F§F" + getSecondaryCooldown() + " seconds");
        lore.add("§x§F§F§A§A§5§5Shift + Left Click");

        meta.setLore(lore);

        meta.setCustomModelData(customModelData);

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);

        // Stores the id under the same plugin-namespaced token_id key that TokenManager exposes
        // through getTokenKey.
        NamespacedKey tokenKey = new NamespacedKey(plugin, "token_id");
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(tokenKey, PersistentDataType.STRING, id);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a fresh item on each call rather than returning a cached one.
     */
    public ItemStack getItemStack() {
        return createTokenItem();
    }

    public abstract void activateAbility(Player player);
    public abstract void activateSecondaryAbility(Player player);
}
