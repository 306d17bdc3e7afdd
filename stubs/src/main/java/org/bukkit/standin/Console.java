// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Starts a stand-in server and drives it line by line (see README for the lines). */
public final class Console {
    private final File workDir;
    private final StandInServer server;
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private Location lastJoin;

    public Console(File workDir, PrintStream out) {
        this.workDir = workDir;
        server = new StandInServer(workDir, out);
        Bukkit.setServer(server);
    }
    public static void main(String[] args) throws IOException {
        Console c = new Console(new File("").getAbsoluteFile(), System.out);
        c.loadPlugins();
        c.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) c.run(line);
        c.stop();
    }
    public Server getServer() { return server; }
    public Plugin getPlugin(String name) { return server.pluginManager.getPlugin(name); }
    public void loadPlugins() {
        File[] jars = new File(workDir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader l = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
                loaders.add(l);
                URL yml = l.findResource("plugin.yml");
                if (yml == null) { server.log("SEVERE", "Could not load '" + jar + "': plugin.yml not found"); continue; }
                try (InputStream in = yml.openStream()) { loaded.add(server.pluginManager.load(l, in)); }
            } catch (Throwable t) { server.error("Could not load '" + jar + "' in folder 'plugins'", t); }
        }
    }
    public void loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            loaded.add(server.pluginManager.load(loader, in));
        } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public void enablePlugins() { for (JavaPlugin p : loaded) server.pluginManager.enablePlugin(p); }
    public void stop() {
        server.shutdown();
        for (URLClassLoader l : loaders) try { l.close(); } catch (IOException ignored) { }
        if (Bukkit.getServer() == server) Bukkit.setServer(null);
    }

    /** One console line, as typed. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return;
        try {
            switch (a[0]) {
                case "join" -> join(a[1]);
                case "respawn" -> { StandInPlayer p = player(a[1]); if (p != null) p.respawn(); }
                case "quit" -> { StandInPlayer p = player(a[1]); if (p != null) p.quit("\u00a7e" + p.getName() + " left the game"); }
                case "as" -> { StandInPlayer p = player(a[1]); if (p != null) { String cmd = line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : ""; server.print("[" + p.getName() + " issued] /" + cmd); server.dispatchCommand(p, cmd); } }
                case "op", "deop" -> { OfflinePlayer o = server.getOfflinePlayer(a[1]); o.setOp(a[0].equals("op")); server.print("Made " + a[1] + (o.isOp() ? " a server operator" : " no longer a server operator")); }
                case "hold" -> { StandInPlayer p = player(a[1]); if (p != null) p.inventory.setHeldItemSlot(Integer.parseInt(a[2])); }
                case "look" -> { StandInPlayer p = player(a[1]); if (p != null) { p.loc.setYaw(Float.parseFloat(a[2])); p.loc.setPitch(Float.parseFloat(a[3])); } }
                case "use" -> use(a);
                case "click" -> click(a);
                case "craft" -> craft(a);
                case "attack" -> {
                    StandInPlayer p = player(a[1]);
                    Entity v = a[2].startsWith("#") ? entity(Integer.parseInt(a[2].substring(1))) : player(a[2]);
                    if (p != null && v instanceof LivingEntity le) le.damage(a.length > 3 ? Double.parseDouble(a[3]) : 5, p);
                    else if (p != null) server.print("No such victim: " + a[2]);
                }
                case "damage" -> { StandInPlayer p = player(a[1]); if (p != null) p.applyDamage(new EntityDamageEvent(p, DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT)), Double.parseDouble(a[3]))); }
                case "move" -> {
                    StandInPlayer p = player(a[1]);
                    if (p == null) break;
                    Location from = p.getLocation(), to = new Location(server.world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch());
                    PlayerMoveEvent ev = new PlayerMoveEvent(p, from, to);
                    server.pluginManager.callEvent(ev);
                    if (!ev.isCancelled() && ev.getTo() != null) p.loc = ev.getTo().clone();
                    else server.print("[" + p.getName() + " move cancelled]");
                }
                case "inv" -> inv(a[1]);
                case "status" -> status(a[1]);
                case "entities" -> entities();
                case "wait" -> { long n = Long.parseLong(a[1]); for (long i = 0; i < n; i++) server.tick(); }
                case "stop" -> stop();
                default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            server.error("Console line failed: " + line, e);
        }
    }

    private StandInPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) server.print(name + " is not online");
        return (StandInPlayer) p;
    }
    private Entity entity(int id) { for (StandInEntity e : server.world.all()) if (e.id == id) return e.self; return null; }

    /**
     * Only PlayerJoinEvent is fired; a real Bukkit server also fires login events first, such as
     * PlayerLoginEvent, through which plugins could refuse the player.
     */
    private void join(String name) {
        StandInServer.StandInBanList.Entry ban = server.bans.get(name);
        if (ban != null) { server.print("[" + name + " refused] You are banned from this server! Reason: " + ban.reason()); return; }
        if (server.getPlayerExact(name) != null) { server.print(name + " is already online"); return; }
        StandInPlayer p = server.players.get(StandInServer.offlineUUID(name));
        if (p == null) {
            Location at = lastJoin == null ? server.world.getSpawnLocation() : lastJoin.clone().add(3, 0, 0);
            at.setY(64);
            p = new StandInPlayer(server, name, at);
            server.players.put(p.getUniqueId(), p);
            lastJoin = at;
        }
        if (p.saved != null) p.inventory.setContents(p.saved);
        p.online = true;
        server.online.add(p);
        PlayerJoinEvent ev = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
        server.pluginManager.callEvent(ev);
        if (ev.getJoinMessage() != null) server.print(ev.getJoinMessage());
    }
    private void use(String[] a) {
        StandInPlayer p = player(a[1]);
        if (p == null) return;
        p.sneaking = a.length > 3 && a[3].equalsIgnoreCase("sneak");
        ItemStack item = p.inventory.getItem(p.inventory.held);
        // The click is always reported as a click in the air with no block and no face, so
        // block-click handlers are never reached from this line.
        Action act = a[2].equalsIgnoreCase("left") ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR;
        server.pluginManager.callEvent(new PlayerInteractEvent(p, act, item, null, null, EquipmentSlot.HAND));
    }
    private void click(String[] a) {
        StandInPlayer p = player(a[1]);
        if (p == null) return;
        InventoryView v = p.getOpenInventory();
        int slot = Integer.parseInt(a[2]);
        if (slot < 0 || slot >= v.countSlots()) { server.print("[" + p.getName() + " click] no slot " + slot); return; }
        InventoryClickEvent ev = new InventoryClickEvent(v, slot, ClickType.LEFT);
        server.pluginManager.callEvent(ev);
        ItemStack item = v.getItem(slot);
        if (ev.isCancelled()) { server.print("[" + p.getName() + " click] slot " + slot + " cancelled"); return; }
        if (item != null && slot < v.getTopInventory().getSize()) {
            v.setItem(slot, null);
            p.inventory.addItem(item).values().forEach(l -> v.setItem(slot, l));
            server.print("[" + p.getName() + " click] took " + describe(item));
        }
    }
    private void craft(String[] a) {
        StandInPlayer p = player(a[1]);
        if (p == null) return;
        if (a.length != 11) { server.print("craft NAME needs 9 cells (MATERIAL, MATERIAL:AMOUNT or -)"); return; }
        StandInCraftingInventory inv = new StandInCraftingInventory(p);
        for (int i = 0; i < 9; i++) {
            if (a[i + 2].equals("-")) continue;
            String[] c = a[i + 2].split(":");
            inv.setItem(i + 1, new ItemStack(Material.valueOf(c[0].toUpperCase(Locale.ROOT)), c.length > 1 ? Integer.parseInt(c[1]) : 1));
        }
        InventoryView view = new InventoryView(inv, p.inventory, p, "Crafting");
        InventoryView before = p.getOpenInventory();
        p.setView(view);
        try {
            inv.recipe = match(inv.getMatrix());
            inv.setResult(inv.recipe == null ? null : inv.recipe.getResult());
            server.pluginManager.callEvent(new PrepareItemCraftEvent(inv, view, false));
            ItemStack result = inv.getResult();
            if (result == null) server.print("[" + p.getName() + " craft] no result");
            else {
                CraftItemEvent ev = new CraftItemEvent(inv.recipe, view, 0, ClickType.LEFT);
                server.pluginManager.callEvent(ev);
                if (ev.isCancelled()) server.print("[" + p.getName() + " craft] " + describe(result) + " cancelled");
                else {
                    ItemStack got = inv.getResult();
                    if (got != null) {
                        got = got.clone();
                        for (int i = 1; i <= 9; i++) { ItemStack s = inv.getItem(i); if (s != null) s.setAmount(s.getAmount() - 1); }
                        inv.setResult(null);
                        p.inventory.addItem(got).values().forEach(l -> server.world.dropItem(p.getLocation(), l));
                        server.print("[" + p.getName() + " craft] took " + describe(got));
                    } else server.print("[" + p.getName() + " craft] nothing to take");
                }
            }
            StringBuilder sb = new StringBuilder("[" + p.getName() + " craft] grid:");
            for (ItemStack s : inv.getMatrix()) sb.append(' ').append(s == null ? "-" : s.getType() + ":" + s.getAmount());
            server.print(sb.toString());
        } finally { p.setView(before); }
    }
    private Recipe match(ItemStack[] grid) {
        for (Recipe r : server.recipes.values()) {
            // Only shaped recipes are tried, so a shapeless recipe registered on this server never
            // matches, unlike a real Bukkit server.
            if (!(r instanceof ShapedRecipe s)) continue;
            String[] shape = s.getShape();
            Map<Character, ItemStack> ing = s.getIngredientMap();
            int h = shape.length, w = shape[0].length();
            for (int mirror = 0; mirror < 2; mirror++)
                for (int dy = 0; dy + h <= 3; dy++)
                    for (int dx = 0; dx + w <= 3; dx++) {
                        boolean ok = true;
                        for (int i = 0; i < 9 && ok; i++) {
                            int y = i / 3 - dy, x = i % 3 - dx;
                            Material want = null;
                            if (y >= 0 && y < h && x >= 0 && x < w) {
                                ItemStack in = ing.get(shape[y].charAt(mirror == 0 ? x : w - 1 - x));
                                want = in == null ? null : in.getType();
                            }
                            ok = grid[i] == null ? want == null : grid[i].getType() == want;
                        }
                        if (ok) return r;
                    }
        }
        return null;
    }

    // ---- reports
    static String describe(ItemStack i) {
        StringBuilder sb = new StringBuilder(i.getType() + " x " + i.getAmount());
        ItemMeta m = i.hasItemMeta() ? i.getItemMeta() : null;
        if (m == null) return sb.toString();
        if (m.hasDisplayName()) sb.append(" \"").append(m.getDisplayName()).append('"');
        if (m.hasLore()) sb.append(" lore=").append(m.getLore());
        if (m.hasCustomModelData()) sb.append(" model=").append(m.getCustomModelData());
        if (m.hasEnchants()) sb.append(" enchants=").append(m.getEnchants().size());
        if (!m.getPersistentDataContainer().isEmpty()) sb.append(" data=").append(pdc((StandInPdc) m.getPersistentDataContainer()));
        if (m instanceof org.bukkit.inventory.meta.SkullMeta sm && sm.getOwningPlayer() != null) sb.append(" owner=").append(sm.getOwningPlayer().getName());
        return sb.toString();
    }
    private static String pdc(StandInPdc p) {
        StringJoiner j = new StringJoiner(", ", "{", "}");
        p.values.forEach((k, v) -> j.add(k + "=" + v));
        return j.toString();
    }
    private static String at(Location l) { return String.format(Locale.ROOT, "%.2f,%.2f,%.2f", l.getX(), l.getY(), l.getZ()); }
    private void inv(String name) {
        OfflinePlayer o = server.getOfflinePlayer(name);
        if (!(o instanceof StandInPlayer p)) { server.print(name + " has never joined"); return; }
        StringBuilder sb = new StringBuilder("[" + p.getName() + " inv] held slot " + p.inventory.held);
        for (int i = 0; i < p.inventory.getSize(); i++) { ItemStack s = p.inventory.getItem(i); if (s != null) sb.append("\n  ").append(i).append(": ").append(describe(s)); }
        server.print(sb.toString());
    }
    private void status(String name) {
        OfflinePlayer o = server.getOfflinePlayer(name);
        String state = o.isOnline() ? "online" : o.isBanned() ? "banned" : "offline";
        if (!(o instanceof StandInPlayer p)) { server.print("[" + name + " status] never joined, " + state); return; }
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "[%s status] health %.1f/%.1f at %s %s, %s%s, food %d, saturation %.1f", p.getName(), p.getHealth(), p.getMaxHealth(), at(p.loc), state, p.isOp() ? "op" : "not op", p.sneaking ? ", sneaking" : "", p.food, p.saturation));
        if (p.fireTicks > 0) sb.append(", fire ").append(p.fireTicks);
        if (p.allowFlight) sb.append(p.flying ? ", flying" : ", may fly");
        if (p.invulnerable) sb.append(", invulnerable");
        sb.append(", effects ").append(p.getActivePotionEffects());
        if (!p.pdc.isEmpty()) sb.append(", data ").append(pdc(p.pdc));
        if (!p.metadata.isEmpty()) sb.append(", metadata ").append(p.metadata.keySet());
        server.print(sb.toString());
    }
    private void entities() {
        StringBuilder sb = new StringBuilder("[entities] " + server.world.entities.size());
        for (StandInEntity e : server.world.entities) {
            sb.append("\n  #").append(e.id).append(' ').append(e.type).append(" at ").append(at(e.loc));
            if (e.living()) sb.append(String.format(Locale.ROOT, " health %.1f/%.1f", e.health, e.getMaxHealth()));
            if (e.customName != null) sb.append(" \"").append(e.customName).append('"');
            if (e.props.get("ItemStack") instanceof ItemStack i) sb.append(" item ").append(describe(i));
            Object owner = e.props.get("Owner") != null ? e.props.get("Owner") : e.props.get("Shooter") != null ? e.props.get("Shooter") : e.props.get("Source");
            if (owner instanceof Entity oe) sb.append(" owner ").append(oe.getName());
            if (e.getTarget() != null) sb.append(" target ").append(e.getTarget().getName());
            if (!e.effects.isEmpty()) sb.append(" effects ").append(e.effects.values());
            if (!e.tags.isEmpty()) sb.append(" tags ").append(e.tags);
            if (!e.pdc.isEmpty()) sb.append(" data ").append(pdc(e.pdc));
            if (!e.metadata.isEmpty()) {
                StringJoiner j = new StringJoiner(", ", "{", "}");
                e.metadata.forEach((k, v) -> j.add(k + "=" + (v.isEmpty() ? null : v.get(0).value())));
                sb.append(" metadata ").append(j);
            }
        }
        server.print(sb.toString());
    }
}
