// Stand-in for Paper's server.
package standin;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.*;
import org.bukkit.block.data.type.*;

public class Dati implements BlockData, Cloneable {
    private final Material m;
    private TreeMap<String, String> p = new TreeMap<>();

    Dati(Material m, String... coppie) { this.m = m; for (int i = 0; i < coppie.length; i += 2) p.put(coppie[i], coppie[i + 1]); }

    /**
     * Only the properties listed in these constructors exist here, so states such as powered are
     * absent, unlike the real block data.
     */
    static final class Porta extends Dati implements Door { Porta(Material m) { super(m, "facing", "north", "half", "bottom", "hinge", "left", "open", "false"); } }
    static final class Botola extends Dati implements TrapDoor { Botola(Material m) { super(m, "facing", "north", "half", "bottom", "open", "false"); } }
    static final class Cancello extends Dati implements Gate { Cancello(Material m) { super(m, "facing", "north", "open", "false"); } }
    static final class Cartello extends Dati implements org.bukkit.block.data.type.Sign { Cartello(Material m) { super(m, "rotation", "south"); } }
    static final class Muro extends Dati implements WallSign { Muro(Material m) { super(m, "facing", "north"); } }
    static final class Diretto extends Dati implements Directional { Diretto(Material m) { super(m, "facing", "north"); } }

    public static Dati di(Material m) {
        String n = m.name();
        return n.endsWith("_TRAPDOOR") ? new Botola(m) : n.endsWith("_DOOR") ? new Porta(m) : n.endsWith("_FENCE_GATE") ? new Cancello(m)
                : n.endsWith("_WALL_SIGN") ? new Muro(m) : n.endsWith("_SIGN") && !n.contains("HANGING") ? new Cartello(m)
                : n.endsWith("CHEST") || n.endsWith("_WALL_HANGING_SIGN") || Stato.CONTENITORI.contains(n) ? new Diretto(m) : new Dati(m);
    }

    public static Dati da(String testo) {
        String[] t = testo.replace("minecraft:", "").split("[\\[\\],=]");
        Dati d = di(Material.valueOf(t[0].toUpperCase(Locale.ROOT)));
        // Property names and values are stored unchecked, unlike Bukkit.createBlockData, which
        // throws IllegalArgumentException for invalid data.
        for (int i = 1; i + 1 < t.length; i += 2) d.p.put(t[i], t[i + 1]);
        return d;
    }

    public Material getMaterial() { return m; }
    public String getAsString() {
        StringJoiner j = new StringJoiner(",", "[", "]").setEmptyValue("");
        p.forEach((k, v) -> j.add(k + "=" + v));
        return "minecraft:" + m.name().toLowerCase(Locale.ROOT) + j;
    }
    @Override public Dati clone() {
        try { Dati d = (Dati) super.clone(); d.p = new TreeMap<>(p); return d; } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof Dati d && d.m == m && d.p.equals(p); }
    @Override public int hashCode() { return m.hashCode() * 31 + p.hashCode(); }
    @Override public String toString() { return getAsString(); }

    private <E extends Enum<E>> E leggi(Class<E> c, String k) { return Enum.valueOf(c, p.get(k).toUpperCase(Locale.ROOT)); }
    private void scrivi(String k, Object v) { p.put(k, v.toString().toLowerCase(Locale.ROOT)); }
    public BlockFace getFacing() { return leggi(BlockFace.class, "facing"); }
    public void setFacing(BlockFace f) { scrivi("facing", f); }
    /**
     * Stores the face name, so getAsString shows rotation=south where Minecraft uses a number from
     * 0 to 15.
     */
    public void setRotation(BlockFace f) { scrivi("rotation", f); }
    public Bisected.Half getHalf() { return leggi(Bisected.Half.class, "half"); }
    public void setHalf(Bisected.Half h) { scrivi("half", h); }
    public boolean isOpen() { return Boolean.parseBoolean(p.get("open")); }
    public void setOpen(boolean o) { scrivi("open", o); }
    public Door.Hinge getHinge() { return leggi(Door.Hinge.class, "hinge"); }
    public void setHinge(Door.Hinge h) { scrivi("hinge", h); }
}
