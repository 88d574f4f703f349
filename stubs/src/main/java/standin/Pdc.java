// Stand-in for Paper's server.
package standin;

import java.util.*;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.*;

final class Pdc implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> m = new LinkedHashMap<>();
    /**
     * Values are stored as given, not converted to the primitive type, and copia shares the same
     * value objects.
     */
    public <P, C> void set(NamespacedKey k, PersistentDataType<P, C> t, C v) { m.put(k, v); }
    public <P, C> boolean has(NamespacedKey k, PersistentDataType<P, C> t) { return t.getComplexType().isInstance(m.get(k)); }
    public boolean has(NamespacedKey k) { return m.containsKey(k); }
    public <P, C> C get(NamespacedKey k, PersistentDataType<P, C> t) {
        Object v = m.get(k);
        if (v != null && !t.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag is not of type " + t.getComplexType());
        return t.getComplexType().cast(v);
    }
    public void remove(NamespacedKey k) { m.remove(k); }
    Pdc copia() { Pdc p = new Pdc(); p.m.putAll(m); return p; }
    @Override public boolean equals(Object o) { return o instanceof Pdc p && p.m.equals(m); }
    @Override public int hashCode() { return m.hashCode(); }
    @Override public String toString() { return m.toString(); }
}
