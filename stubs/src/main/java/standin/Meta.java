// Stand-in for Paper's server.
package standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only lore, enchantments and persistent data; the rest of Bukkit's item meta is absent.
 */
public final class Meta implements ItemMeta {
    private List<Component> lore;
    public final Map<Enchantment, Integer> incanti = new LinkedHashMap<>();
    private Pdc pdc = new Pdc();
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> l) { lore = l == null ? null : new ArrayList<>(l); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public Meta clone() {
        Meta m = new Meta();
        m.lore(lore); m.incanti.putAll(incanti); m.pdc = pdc.copia();
        return m;
    }
    @Override public boolean equals(Object o) { return o instanceof Meta m && Objects.equals(m.lore, lore) && m.incanti.equals(incanti) && m.pdc.equals(pdc); }
    @Override public int hashCode() { return Objects.hash(lore, incanti, pdc); }
    @Override public String toString() { return "Meta{lore=" + lore + ", ench=" + incanti + ", pdc=" + pdc + "}"; }
}
