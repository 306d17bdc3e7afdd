// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private long tick;
    private Task running;

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable r;
        final long period;
        long next;
        boolean cancelled;
        Task(Plugin owner, Runnable r, long delay, long period) { this.owner = owner; this.r = r; this.next = tick + Math.max(1, delay); this.period = period; }
        public int getTaskId() { return id; }
        public Plugin getOwner() { return owner; }
        /**
         * Fixed true in this stub, even for tasks started through the asynchronous methods; Bukkit
         * gives false for those.
         */
        public boolean isSync() { return true; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; tasks.remove(this); }
    }
    private Task add(Plugin p, Runnable r, long delay, long period) {
        if (p == null || r == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // A disabled plugin gets an IllegalStateException from this stub, where Bukkit throws
        // IllegalPluginAccessException.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(p, r, delay, period);
        tasks.add(t);
        return t;
    }
    public long currentTick() { return tick; }
    void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (t.next <= tick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.next = tick + t.period; else { t.cancelled = true; tasks.remove(t); }
            running = t;
            try { t.r.run(); }
            catch (Throwable e) { server.error("Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e); }
            finally { running = null; }
        }
    }
    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period)); }
    /**
     * Bukkit runs this on a separate thread. This stub queues it as an ordinary synchronous task
     * that runs on the next tick. The same holds for the other asynchronous variants below.
     */
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return runTask(p, r); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return runTaskLater(p, r, delay); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return runTaskTimer(p, r, delay, period); }
    public int scheduleSyncDelayedTask(Plugin p, Runnable r, long delay) { return runTaskLater(p, r, delay).getTaskId(); }
    public int scheduleSyncDelayedTask(Plugin p, Runnable r) { return runTask(p, r).getTaskId(); }
    public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period) { return runTaskTimer(p, r, delay, period).getTaskId(); }
    public void cancelTask(int id) { for (Task t : new ArrayList<>(tasks)) if (t.id == id) t.cancel(); }
    public void cancelTasks(Plugin p) { for (Task t : new ArrayList<>(tasks)) if (t.owner == p) t.cancel(); }
    public boolean isQueued(int id) { for (Task t : tasks) if (t.id == id) return true; return false; }
    public boolean isCurrentlyRunning(int id) { return running != null && running.id == id; }
    public int pending() { return tasks.size(); }
}
