// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path, name;
    protected MemorySection() { parent = null; path = ""; name = ""; }
    protected MemorySection(MemorySection parent, String name) { this.parent = parent; this.name = name; this.path = parent.path.isEmpty() ? name : parent.path + "." + name; }
    protected ConfigurationSection rootDefaults() { MemorySection r = this; while (r.parent != null) r = r.parent; return r.defaultsOf(); }
    protected ConfigurationSection defaultsOf() { return null; }
    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }
    protected Object getDefault(String p) { ConfigurationSection d = rootDefaults(); return d == null ? null : d.get(full(p)); }
    public String getCurrentPath() { return path; }
    public String getName() { return name; }
    public ConfigurationSection getParent() { return parent; }
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }
    public boolean contains(String p) { return get(p) != null; }
    public boolean contains(String p, boolean ignoreDefault) { return (ignoreDefault ? get(p, null) : get(p)) != null; }
    public boolean isSet(String p) { return get(p, null) != null; }
    public Object get(String p) { return get(p, getDefault(p)); }
    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        // Paths always split on '.' here; Bukkit splits on the root's configurable path separator,
        // which defaults to '.'.
        int i = p.indexOf('.');
        if (i < 0) { Object v = map.get(p); return v == null ? def : v; }
        Object s = map.get(p.substring(0, i));
        return s instanceof MemorySection m ? m.get(p.substring(i + 1), def) : def;
    }
    public void set(String p, Object value) {
        int i = p.indexOf('.');
        if (i >= 0) {
            String head = p.substring(0, i);
            Object s = map.get(head);
            if (!(s instanceof MemorySection)) { if (value == null) return; s = createSection(head); }
            ((MemorySection) s).set(p.substring(i + 1), value);
            return;
        }
        if (value == null) map.remove(p);
        else if (value instanceof Map<?, ?> m) createSection(p, m);
        else map.put(p, value);
    }
    public ConfigurationSection createSection(String p) {
        int i = p.indexOf('.');
        if (i >= 0) {
            Object s = map.get(p.substring(0, i));
            MemorySection m = s instanceof MemorySection ms ? ms : (MemorySection) createSection(p.substring(0, i));
            return m.createSection(p.substring(i + 1));
        }
        MemorySection s = new MemorySection(this, p);
        map.put(p, s);
        return s;
    }
    public ConfigurationSection createSection(String p, Map<?, ?> values) {
        ConfigurationSection s = createSection(p);
        values.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }
    public String getString(String p) { Object d = getDefault(p); return getString(p, d == null ? null : d.toString()); }
    public String getString(String p, String def) { Object v = get(p, def); return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def; }
    public boolean isString(String p) { return get(p) instanceof String; }
    public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public boolean isInt(String p) { return get(p) instanceof Integer; }
    public boolean getBoolean(String p) { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    public boolean isBoolean(String p) { return get(p) instanceof Boolean; }
    public double getDouble(String p) { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean isDouble(String p) { return get(p) instanceof Double; }
    public long getLong(String p) { return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0); }
    public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public List<?> getList(String p) { return getList(p, getDefault(p) instanceof List<?> l ? l : null); }
    public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }
    public boolean isList(String p) { return get(p) instanceof List; }
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            // Character entries are skipped here, whereas Bukkit's getIntegerList adds the char
            // code of each one.
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) try { out.add(Integer.valueOf(s)); } catch (NumberFormatException ignored) { }
        }
        return out;
    }
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection c ? c : null;
        // Returns the defaults' own section object here; Bukkit instead creates a new section at
        // this path in this configuration when the default is a section.
        return getDefault(p) instanceof ConfigurationSection c ? c : null;
    }
    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }
    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
