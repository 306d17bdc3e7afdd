// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements ItemMeta {
    String displayName;
    List<String> lore;
    Integer customModelData;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    boolean unbreakable;
    StandInPdc pdc = new StandInPdc();

    /**
     * Only PLAYER_HEAD gets the skull meta, and every other material, air included, gets the plain
     * meta; Bukkit's item factory returns null for air and gives material-specific metas, such as
     * BookMeta, and SkullMeta for wall heads too.
     */
    public static ItemMeta create(Material m) { return m == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta(); }
    public static boolean isEmpty(ItemMeta m) { return m.equals(create(m instanceof SkullMeta ? Material.PLAYER_HEAD : Material.STONE)); }

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String n) { displayName = n; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null || l.isEmpty() ? null : new ArrayList<>(l); }
    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!"); return customModelData; }
    public void setCustomModelData(Integer d) { customModelData = d; }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean addEnchant(Enchantment e, int level, boolean ignore) {
        if (!ignore && (level < 1 || level > e.getMaxLevel())) return false;
        Integer old = enchants.put(e, level);
        return old == null || old != level;
    }
    public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    public void addItemFlags(ItemFlag... f) { flags.addAll(Arrays.asList(f)); }
    public void removeItemFlags(ItemFlag... f) { Arrays.asList(f).forEach(flags::remove); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }
    public boolean hasItemFlag(ItemFlag f) { return flags.contains(f); }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean u) { unbreakable = u; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta c = (StandInItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
            && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable && pdc.equals(m.pdc)
            && (!(this instanceof Skull s) || Objects.equals(s.owner == null ? null : s.owner.getUniqueId(), ((Skull) m).owner == null ? null : ((Skull) m).owner.getUniqueId()));
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, flags, unbreakable, pdc); }
    /**
     * Shows only the name, lore and data keys, unlike Bukkit's meta toString, which prints every
     * set property through its serialized form.
     */
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", pdc=" + pdc.values.keySet() + "}"; }

    static final class Skull extends StandInItemMeta implements SkullMeta {
        OfflinePlayer owner;
        public boolean hasOwner() { return owner != null; }
        public OfflinePlayer getOwningPlayer() { return owner; }
        public boolean setOwningPlayer(OfflinePlayer p) { owner = p; return true; }
        @Override public Skull clone() { return (Skull) super.clone(); }
    }
}
