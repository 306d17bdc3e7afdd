// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.*;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.*;

public class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private String displayName;
    boolean online, sneaking, flying, allowFlight, keptInventory;
    /** The inventory as saved when the player left, loaded again on join. */
    ItemStack[] saved;
    final Map<Material, Long> cooldowns = new HashMap<>();
    int food = 20;
    float saturation = 5;
    String lastActionBar;
    final StandInPlayerInventory inventory;
    private InventoryView view;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent... c) { sendMessage(ChatMessageType.CHAT, c); }
        @Override public void sendMessage(ChatMessageType type, BaseComponent... c) {
            String text = BaseComponent.toLegacyText(c);
            if (type == ChatMessageType.ACTION_BAR) {
                // Repeats of the same action bar text are not printed again, while a server sends
                // every call to the client.
                if (!text.equals(lastActionBar)) server.print("[" + name + " actionbar] " + text);
                lastActionBar = text;
            } else server.print("[" + name + "] " + text);
        }
    };

    StandInPlayer(StandInServer server, String name, Location loc) {
        super(server, EntityType.PLAYER, loc, StandInServer.offlineUUID(name));
        this.name = name; this.displayName = name;
        inventory = new StandInPlayerInventory(this);
        view = defaultView();
    }
    private InventoryView defaultView() { return new InventoryView(new StandInInventory(org.bukkit.event.inventory.InventoryType.CRAFTING, 5, this, "Crafting"), inventory, this, "Crafting"); }

    // ---- CommandSender / OfflinePlayer
    public void sendMessage(String message) { if (message != null) server.print("[" + name + "] " + message); }
    public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public String getName() { return name; }
    public boolean isOp() { return server.ops.contains(uuid); }
    public void setOp(boolean op) { if (op) server.ops.add(uuid); else server.ops.remove(uuid); }
    public boolean hasPermission(String perm) { return server.hasPermission(isOp(), perm); }
    public boolean isPermissionSet(String perm) { return server.pluginManager.permissionDefaults.containsKey(perm.toLowerCase(Locale.ROOT)); }
    public Player.Spigot spigot() { return spigot; }
    public boolean isOnline() { return online; }
    public Player getPlayer() { return online ? this : null; }
    public boolean isBanned() { return server.bans.isBanned(name); }
    /**
     * Always true, where Bukkit gives false for a player on their first join.
     */
    public boolean hasPlayedBefore() { return true; }
    @Override public boolean isValid() { return online && !dead; }

    // ---- Player
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String n) { displayName = n == null ? name : n; }
    /**
     * No PlayerKickEvent is fired before quitting, unlike CraftBukkit's kickPlayer, so listeners
     * see only the quit event.
     */
    public void kickPlayer(String message) {
        server.print("[" + name + " kicked] " + message);
        quit("\u00a7e" + name + " left the game");
    }
    void quit(String message) {
        if (view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CRAFTING) view = defaultView();
        PlayerQuitEvent ev = new PlayerQuitEvent(this, message);
        server.pluginManager.callEvent(ev);
        if (ev.getQuitMessage() != null) server.print(ev.getQuitMessage());
        saved = Arrays.stream(inventory.getContents()).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
        online = false;
        server.online.remove(this);
    }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean s) { sneaking = s; }
    /**
     * Always false and never set, where Bukkit reports whether the player is sprinting.
     */
    public boolean isSprinting() { return false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean f) { if (f && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false"); flying = f; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int v) { food = v; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float v) { saturation = v; }
    public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }
    public void sendTitle(String title, String subtitle, int in, int stay, int out) { server.print("[" + name + " title] " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle)); }
    /**
     * Sounds are dropped and nothing is printed, where a server sends the sound to the client.
     */
    public void playSound(Location l, Sound s, float v, float p) { }
    public void playSound(Location l, String s, float v, float p) { }
    /**
     * Fixed to en_us, where Bukkit returns the locale the client reported.
     */
    public String getLocale() { return "en_us"; }
    /**
     * Always null, as if no bed spawn were ever set.
     */
    public Location getBedSpawnLocation() { return null; }
    public void setCooldown(Material m, int ticks) { cooldowns.put(m, server.scheduler.currentTick() + ticks); }
    public int getCooldown(Material m) { return (int) Math.max(0, cooldowns.getOrDefault(m, 0L) - server.scheduler.currentTick()); }
    public boolean hasCooldown(Material m) { return getCooldown(m) > 0; }

    // ---- HumanEntity
    public PlayerInventory getInventory() { return inventory; }
    /**
     * No InventoryOpenEvent is fired here, unlike CraftBukkit, so a listener cannot cancel the
     * open.
     */
    public InventoryView openInventory(Inventory inv) {
        String title = inv instanceof StandInInventory s ? s.title : "Chest";
        view = new InventoryView(inv, inventory, this, title);
        if (inv instanceof StandInInventory s) s.viewers.add(this);
        StringBuilder sb = new StringBuilder("[" + name + " opened] " + title);
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) sb.append("\n  ").append(i).append(": ").append(Console.describe(inv.getItem(i)));
        server.print(sb.toString());
        return view;
    }
    /** Opens without printing (the crafting grid of the console's craft line). */
    void setView(InventoryView v) { view = v; }
    public InventoryView getOpenInventory() { return view; }
    /**
     * No InventoryCloseEvent is fired here, while CraftBukkit's closeInventory fires one.
     */
    public void closeInventory() {
        if (view.getTopInventory().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) return;
        if (view.getTopInventory() instanceof StandInInventory s) s.viewers.remove(this);
        view = defaultView();
    }
    @Override public EntityEquipment getEquipment() { return inventory; }

    // ---- death
    @Override void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : inventory.getContents()) if (i != null) drops.add(i);
        String msg = name + (killer != null ? " was slain by " + killer.getName() : " died");
        PlayerDeathEvent ev = new PlayerDeathEvent(this, drops, 0, msg);
        server.pluginManager.callEvent(ev);
        if (ev.getDeathMessage() != null && !ev.getDeathMessage().isEmpty()) server.print(ev.getDeathMessage());
        Location at = loc.clone();
        if (!ev.getKeepInventory()) {
            inventory.clear();
            for (ItemStack i : ev.getDrops()) if (i != null && !i.getType().isAir()) server.world.dropItemNaturally(at, i);
        }
        keptInventory = ev.getKeepInventory();
        closeInventory();
        dead = true;
    }
    /** The death screen's respawn button: a new body at spawn, which gets the old inventory only if it was kept. */
    void respawn() {
        if (!dead) return;
        if (!keptInventory) inventory.clear();
        effects.clear();
        fireTicks = 0; fallDistance = 0; food = 20; saturation = 5; killer = null; velocity = new org.bukkit.util.Vector();
        health = getMaxHealth();
        loc = server.world.getSpawnLocation();
        dead = false;
        server.pluginManager.callEvent(new PlayerRespawnEvent(this));
    }
}
