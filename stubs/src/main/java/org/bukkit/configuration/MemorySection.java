// Stand-in for Paper's API.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    protected MemorySection() { root = this; path = ""; }
    private MemorySection(MemorySection parent, String key) { root = parent.root; path = parent.path.isEmpty() ? key : parent.path + "." + key; }
    protected MemorySection defaults() { return null; }

    /**
     * Both ignore deep and return only this section's direct entries, whereas Bukkit with deep
     * true also returns nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }
    public boolean contains(String p) { return get(p) != null; }
    public Object get(String p) {
        Object v = get(p, null);
        MemorySection d = root.defaults();
        return v != null || d == null ? v : d.get(path.isEmpty() ? p : path + "." + p, null);
    }
    public Object get(String p, Object def) {
        int i = p.indexOf('.');
        Object v = map.get(i < 0 ? p : p.substring(0, i));
        if (i >= 0) v = v instanceof MemorySection s ? s.get(p.substring(i + 1), null) : null;
        return v == null ? def : v;
    }
    /**
     * A Map value is turned into a nested section here, whereas Bukkit's set stores the Map
     * itself, so getConfigurationSection on that path gives null there.
     */
    public void set(String p, Object value) {
        int i = p.indexOf('.');
        if (i >= 0) {
            Object s = map.get(p.substring(0, i));
            if (!(s instanceof MemorySection)) { if (value == null) return; s = sezione(p.substring(0, i)); }
            ((MemorySection) s).set(p.substring(i + 1), value);
        } else if (value == null) map.remove(p);
        else if (value instanceof Map<?, ?> m) m.forEach((k, v) -> sezione(p).set(String.valueOf(k), v));
        else map.put(p, value);
    }
    private MemorySection sezione(String k) { return (MemorySection) map.computeIfAbsent(k, x -> new MemorySection(this, x)); }
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null || !(get(p) instanceof ConfigurationSection)) return v instanceof ConfigurationSection s ? s : null;
        MemorySection s = this;
        for (String k : p.split("\\.")) s = s.sezione(k);
        return s;
    }
    public String getString(String p) { return getString(p, get(p) instanceof ConfigurationSection ? null : Objects.toString(get(p), null)); }
    public String getString(String p, String def) { Object v = get(p, null); return v == null || v instanceof ConfigurationSection ? def : v.toString(); }
    public int getInt(String p) { return getInt(p, get(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int def) { return get(p, null) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p) { return getLong(p, get(p) instanceof Number n ? n.longValue() : 0); }
    public long getLong(String p, long def) { return get(p, null) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p, double def) { return get(p, null) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p) { return getBoolean(p, get(p) instanceof Boolean b && b); }
    public boolean getBoolean(String p, boolean def) { return get(p, null) instanceof Boolean b ? b : def; }
    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        if (get(p) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map || o instanceof List)) r.add(o.toString());
        return r;
    }
}
