// Stand-in for Paper's API.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    @Override public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setWidth(4096);
        String s = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(o), o).dump(mappa(this));
        return s.equals("{}\n") ? "" : s;
    }
    private static Map<String, Object> mappa(MemorySection s) {
        Map<String, Object> r = new LinkedHashMap<>();
        s.getValues(false).forEach((k, v) -> r.put(k, v instanceof MemorySection m ? mappa(m) : v instanceof UUID ? v.toString() : v));
        return r;
    }
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object o;
        try { o = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents); }
        catch (RuntimeException e) { throw new InvalidConfigurationException("Invalid YAML", e); }
        map.clear();
        // Top-level YAML that is not a mapping, such as a bare list or scalar, leaves the
        // configuration empty without error, whereas Bukkit throws InvalidConfigurationException.
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    }
    public static YamlConfiguration loadConfiguration(File file) {
        try { return loadConfiguration(file.exists() ? new FileReader(file, java.nio.charset.StandardCharsets.UTF_8) : new StringReader("")); }
        catch (IOException e) { System.err.println("Cannot load " + file + ": " + e); return new YamlConfiguration(); }
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) { c.loadFromString(String.join("\n", r.lines().toList())); }
        catch (IOException | InvalidConfigurationException e) { System.err.println("Cannot load configuration: " + e); }
        return c;
    }
}
