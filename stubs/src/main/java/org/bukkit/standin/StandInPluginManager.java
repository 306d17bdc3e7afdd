// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    public record Init(Server server, PluginDescriptionFile description, ClassLoader loader, File dataFolder, Logger logger) {}
    /** Hands the server's part to the JavaPlugin constructor while the main class is created. */
    public static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    final Map<String, String> permissionDefaults = new HashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    public JavaPlugin load(ClassLoader loader, InputStream pluginYml) throws Exception {
        PluginDescriptionFile d;
        try (Reader r = new InputStreamReader(pluginYml, StandardCharsets.UTF_8)) { d = new PluginDescriptionFile(r); }
        File folder = new File(server.workDir, "plugins/" + d.getName());
        PENDING.set(new Init(server, d, loader, folder, server.logger(d.getName())));
        JavaPlugin p;
        try { p = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance(); }
        finally { PENDING.remove(); }
        d.getCommands().forEach((name, m) -> {
            PluginCommand c = new PluginCommand(name, p);
            if (m.get("description") != null) c.setDescription(String.valueOf(m.get("description")));
            if (m.get("usage") != null) c.setUsage(String.valueOf(m.get("usage")));
            if (m.get("permission") != null) c.setPermission(String.valueOf(m.get("permission")));
            Object a = m.get("aliases");
            List<String> aliases = new ArrayList<>();
            if (a instanceof List<?> l) for (Object o : l) aliases.add(String.valueOf(o)); else if (a != null) aliases.add(String.valueOf(a));
            c.setAliases(aliases);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), c);
            for (String al : aliases) commands.putIfAbsent(al.toLowerCase(Locale.ROOT), c);
        });
        d.getPermissionsMap().forEach((perm, m) -> permissionDefaults.put(perm.toLowerCase(Locale.ROOT), String.valueOf(m.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));
        plugins.put(d.getName(), p);
        p.onLoad();
        return p;
    }
    public PluginCommand command(String name, Plugin owner) {
        PluginCommand c = commands.get(name.toLowerCase(Locale.ROOT));
        return c != null && c.getPlugin() == owner ? c : null;
    }
    public void enablePlugin(JavaPlugin p) {
        server.log("INFO", "Enabling " + p.getDescription().getFullName());
        try { p.setEnabled(true); }
        catch (Throwable t) {
            server.error("Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(p);
        }
    }
    public void disablePlugin(Plugin p) {
        if (!(p instanceof JavaPlugin jp) || !p.isEnabled()) return;
        server.log("INFO", "Disabling " + jp.getDescription().getFullName());
        try { jp.setEnabled(false); } catch (Throwable t) { server.error("Error occurred while disabling " + jp.getDescription().getFullName(), t); }
        server.getScheduler().cancelTasks(p);
        unregister(r -> r.getPlugin() == p);
    }
    void disableAll() { List<JavaPlugin> l = new ArrayList<>(plugins.values()); Collections.reverse(l); l.forEach(this::disablePlugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    public boolean isPluginEnabled(Plugin p) { return p != null && p.isEnabled(); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plugin gets an IllegalStateException from this stub, where Bukkit throws its
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.log("SEVERE", plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            EventExecutor ex = (l, e) -> {
                try { m.invoke(l, e); }
                catch (InvocationTargetException t) { throw new EventException(t.getCause()); }
                catch (Throwable t) { throw new EventException(t); }
            };
            listeners.add(new RegisteredListener(m.getParameterTypes()[0].asSubclass(Event.class), listener, ex, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) { registerEvent(event, listener, priority, executor, plugin, false); }
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // As in registerEvents, this stub throws IllegalStateException for a disabled plugin,
        // where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        listeners.add(new RegisteredListener(event, listener, executor, priority, plugin, ignoreCancelled));
    }
    /**
     * Bukkit calls only the handlers in the event class's own HandlerList. This stub walks every
     * registered listener in priority order, whatever event class it was registered for.
     */
    public void callEvent(Event event) {
        List<RegisteredListener> l = new ArrayList<>(listeners);
        l.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener r : l) {
            if (!r.getPlugin().isEnabled() || !listeners.contains(r)) continue;
            try { r.callEvent(event); }
            catch (EventException e) { server.error("Could not pass event " + event.getEventName() + " to " + r.getPlugin().getDescription().getFullName(), e.getCause() != null ? e.getCause() : e); }
            catch (Throwable t) { server.error("Could not pass event " + event.getEventName() + " to " + r.getPlugin().getDescription().getFullName(), t); }
        }
    }
    public boolean hasListeners(Class<? extends Event> type) {
        for (RegisteredListener r : listeners) if (r.getEventClass().isAssignableFrom(type)) return true;
        return false;
    }
    public void unregister(Predicate<RegisteredListener> which) { listeners.removeIf(which); }
    public ArrayList<RegisteredListener> registered(Predicate<RegisteredListener> which) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (RegisteredListener r : listeners) if (which.test(r)) out.add(r);
        return out;
    }
}
