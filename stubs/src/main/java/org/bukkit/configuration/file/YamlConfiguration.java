// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(o), o);
    }
    /**
     * Writes no header here, unlike Bukkit's YamlConfiguration, which puts the header from its
     * options at the top.
     */
    @Override public String saveToString() {
        String s = yaml().dump(plain(this));
        return s.equals("{}\n") ? "" : s;
    }
    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection c) {
            Map<String, Object> m = new LinkedHashMap<>();
            c.getValues(false).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List<?> l) { List<Object> out = new ArrayList<>(); for (Object o : l) out.add(plain(o)); return out; }
        return v;
    }
    /**
     * Any header or comments in the text are dropped here; Bukkit reads the header into its
     * options.
     */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object o;
        try { o = yaml().load(contents); } catch (RuntimeException e) { throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e); }
        map.clear();
        if (o == null) return;
        if (!(o instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        m.forEach((k, v) -> set(String.valueOf(k), v));
    }
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { if (file.exists()) c.load(file); }
        catch (Exception e) { Bukkit.getLogger().severe("Cannot load " + file + ": " + e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); } catch (Exception e) { Bukkit.getLogger().severe("Cannot load configuration from stream: " + e); }
        return c;
    }
}
