// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.*;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    final File workDir;
    private final PrintStream out;
    private final Logger logger;
    final StandInPluginManager pluginManager = new StandInPluginManager(this);
    final StandInScheduler scheduler = new StandInScheduler(this);
    final StandInWorld world = new StandInWorld(this);
    final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    final List<StandInPlayer> online = new ArrayList<>();
    final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    final StandInBanList bans = new StandInBanList();
    final Set<UUID> ops = new HashSet<>();
    private final ConsoleSender console = new ConsoleSender();
    int nextEntityId = 1;

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir; this.out = out;
        logger = logger("Server");
    }

    // ---- output
    public synchronized void print(String line) { out.println(line); out.flush(); }
    void log(String level, String msg) { print("[Server] " + level + " " + msg); }
    public void error(String msg, Throwable t) {
        synchronized (this) { print("[Server] SEVERE " + msg); t.printStackTrace(out); out.flush(); }
    }
    Logger logger(String name) {
        Logger l = new Logger(name, null) {};
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String m = new SimpleFormatter().formatMessage(r);
                if (r.getThrown() != null) error("[" + name + "] " + m, r.getThrown()); else print("[" + name + "] " + r.getLevel().getName() + " " + m);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }
    void tick() { scheduler.tick(); world.tick(); }

    // ---- Server
    public Logger getLogger() { return logger; }
    public String getName() { return "StandIn"; }
    public String getVersion() { return "standin (MC: 1.20.4)"; }
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(online)); }
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String n = name.toLowerCase(Locale.ROOT);
        Player found = null; int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : online) if (p.getName().toLowerCase(Locale.ROOT).startsWith(n) && p.getName().length() - n.length() < delta) { found = p; delta = p.getName().length() - n.length(); }
        return found;
    }
    public Player getPlayer(UUID id) { for (StandInPlayer p : online) if (p.getUniqueId().equals(id)) return p; return null; }
    public Player getPlayerExact(String name) { for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p; return null; }
    public OfflinePlayer getOfflinePlayer(UUID id) { StandInPlayer p = players.get(id); return p != null ? p : new Offline(id, null); }
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return new Offline(offlineUUID(name), name);
    }
    public static UUID offlineUUID(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    private final class Offline implements OfflinePlayer {
        private final UUID id; private final String name;
        Offline(UUID id, String name) { this.id = id; this.name = name; }
        public UUID getUniqueId() { return id; }
        public String getName() { return name; }
        public boolean isOnline() { return false; }
        public Player getPlayer() { return null; }
        public boolean isOp() { return ops.contains(id); }
        public void setOp(boolean op) { if (op) ops.add(id); else ops.remove(id); }
        public boolean isBanned() { return name != null && bans.isBanned(name); }
        /**
         * Fixed false in this stub, where Bukkit looks for the player's saved data.
         */
        public boolean hasPlayedBefore() { return false; }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }
    /**
     * The type is ignored, so name and IP bans share one list; Bukkit keeps a separate list for
     * each type.
     */
    public BanList getBanList(BanList.Type type) { return bans; }
    /**
     * Only ShapedRecipe is stored; any other recipe kind returns false and is dropped. Bukkit
     * accepts shapeless, furnace and the other recipe types as well.
     */
    public boolean addRecipe(Recipe r) {
        if (r instanceof ShapedRecipe s) { if (recipes.containsKey(s.getKey())) throw new IllegalStateException("Duplicate recipe ignored with ID " + s.getKey()); recipes.put(s.getKey(), r); return true; }
        return false;
    }
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
    public Inventory createInventory(InventoryHolder h, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new StandInInventory(InventoryType.CHEST, size, h, title);
    }
    public Inventory createInventory(InventoryHolder h, InventoryType type) { return createInventory(h, type, type.getDefaultTitle()); }
    public Inventory createInventory(InventoryHolder h, InventoryType type, String title) {
        return type == InventoryType.WORKBENCH ? new StandInCraftingInventory(h) : new StandInInventory(type, type.getDefaultSize(), h, title);
    }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Only commands declared in a loaded plugin.yml are found. This stub has none of the server's
     * built-in commands, so those give the unknown-command message.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (label.startsWith("/")) label = label.substring(1);
        PluginCommand c = pluginManager.commands.get(label);
        if (c == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try { c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length)); }
        catch (Throwable t) {
            error("Unhandled exception executing command '" + label + "' in plugin " + c.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }
    boolean hasPermission(boolean op, String perm) {
        if (op) return true;
        String d = pluginManager.permissionDefaults.get(perm.toLowerCase(Locale.ROOT));
        return d != null && (d.equals("true") || d.equals("not op") || d.equals("notop") || d.equals("!op"));
    }
    void shutdown() {
        for (StandInPlayer p : new ArrayList<>(online)) p.kickPlayer("Server closed");
        pluginManager.disableAll();
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        private final Spigot spigot = new Spigot() {
            @Override public void sendMessage(BaseComponent... components) { print(BaseComponent.toLegacyText(components)); }
        };
        public void sendMessage(String message) { print(message); }
        public void sendMessage(String... messages) { for (String m : messages) print(m); }
        public String getName() { return "CONSOLE"; }
        public Server getServer() { return StandInServer.this; }
        public boolean isOp() { return true; }
        public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
        public boolean hasPermission(String permission) { return true; }
        public boolean isPermissionSet(String permission) { return true; }
        public Spigot spigot() { return spigot; }
    }

    static final class StandInBanList implements BanList {
        record Entry(String name, String reason, Date expires, String source) {}
        final Map<String, Entry> entries = new LinkedHashMap<>();
        public Object addBan(String target, String reason, Date expires, String source) {
            Entry e = new Entry(target, reason, expires, source);
            entries.put(target.toLowerCase(Locale.ROOT), e);
            return e;
        }
        Entry get(String name) {
            Entry e = entries.get(name.toLowerCase(Locale.ROOT));
            if (e != null && e.expires() != null && e.expires().before(new Date())) { entries.remove(name.toLowerCase(Locale.ROOT)); return null; }
            return e;
        }
        public boolean isBanned(String target) { return get(target) != null; }
        public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
    }
}
