// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.standin;

import java.util.*;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.*;

public final class StandInPdc implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        // The value is kept as given and is not converted to the type's primitive form as in
        // Bukkit's container; get only checks the stored object against the complex type and casts
        // it.
        values.put(key, value);
    }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getPrimitiveType().isInstance(values.get(key)); }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) { C v = has(key, type) ? get(key, type) : null; return v != null ? v : def; }
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    StandInPdc copy() { StandInPdc c = new StandInPdc(); c.values.putAll(values); return c; }
    @Override public boolean equals(Object o) { return o instanceof StandInPdc p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
