// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.plugin;

import java.util.*;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(java.io.Reader reader) {
        Object o = new org.yaml.snakeyaml.Yaml().load(reader);
        map = o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        // Throws IllegalArgumentException and needs only name and main; Bukkit throws
        // InvalidDescriptionException, also requires version and checks the name's characters.
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }
    private String str(String k) { Object v = map.get(k); return v == null ? null : v.toString(); }
    public String getName() { return str("name"); }
    public String getMain() { return str("main"); }
    public String getVersion() { return str("version"); }
    public String getDescription() { return str("description"); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public String getAPIVersion() { return str("api-version"); }
    public List<String> getAuthors() {
        List<String> a = new ArrayList<>();
        if (map.get("author") != null) a.add(str("author"));
        if (map.get("authors") instanceof List<?> l) for (Object o : l) a.add(String.valueOf(o));
        return a;
    }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = map.get("commands");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (c instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return out;
    }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissionsMap() {
        Object c = map.get("permissions");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (c instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return out;
    }
}
