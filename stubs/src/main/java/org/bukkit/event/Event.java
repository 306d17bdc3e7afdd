// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event;

/**
 * Bukkit also makes every event define getHandlers; this stub requires none.
 */
public abstract class Event {
    private final boolean async;
    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }
    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }
}
