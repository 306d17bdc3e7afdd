// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.plugin;

import org.bukkit.event.*;

public class RegisteredListener {
    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final EventExecutor executor;
    private final boolean ignoreCancelled;
    private final Class<? extends Event> eventClass;
    public RegisteredListener(Class<? extends Event> eventClass, Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.eventClass = eventClass; this.listener = listener; this.executor = executor; this.priority = priority; this.plugin = plugin; this.ignoreCancelled = ignoreCancelled;
    }
    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }
    public Class<? extends Event> getEventClass() { return eventClass; }
    public void callEvent(Event event) throws EventException {
        // This class check exists only in the stub; Bukkit's RegisteredListener holds no event
        // class, and its constructor takes none.
        if (!eventClass.isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        executor.execute(listener, event);
    }
}
