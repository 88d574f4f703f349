/*
 * Answers area questions for the altars: which cult's square area holds a point, the first cult
 * passing a given test, and whether a player counts as full or outsider in a cult. Every call
 * reads the cults and the radius from the plugin, so changes there apply at once.
 */
package it.f66.dio;

import java.util.function.Predicate;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Le aree degli altari e chi vi puo' cosa. */
final class Protezione {

    /** Quanto conta un giocatore nell'area di un culto. */
    enum Categoria { ESTRANEO, PIENO }

    private final Dio plugin;

    Protezione(Dio plugin) { this.plugin = plugin; }

    /** Una posizione in un long: 26 bit per x e z, 12 per y. */
    static long chiave(int x, int y, int z) {
        // Each coordinate keeps only its low bits, in two's complement. Example: y = -1 becomes
        // 4095 in the low 12 bits.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** Il culto nella cui area (entro raggioDio dall'altare, in x e in z) sta il punto. */
    Modello.Divinita areaDi(World w, int x, int z) {
        for (Modello.Divinita d : plugin.dei.values()) {
            Modello.Altare a = d.altare;
            if (a != null && a.mondo.equals(w.getName())
                    && Math.abs(x - a.cx) <= plugin.raggioDio && Math.abs(z - a.cz) <= plugin.raggioDio) return d;
        }
        return null;
    }

    Modello.Divinita areaDi(Block b) { return areaDi(b.getWorld(), b.getX(), b.getZ()); }

    /** Il primo culto che passa la prova sul blocco, o null. */
    Modello.Divinita altareQui(Block b, Predicate<Modello.Divinita> prova) {
        for (Modello.Divinita d : plugin.dei.values()) if (prova.test(d)) return d;
        return null;
    }

    /** PIENO per gli op e i membri del culto, ESTRANEO per gli altri. */
    Categoria categoria(Player p, Modello.Divinita d) {
        // Ops count as full members of every cult.
        return plugin.op(p) || d.membri.containsKey(p.getUniqueId()) ? Categoria.PIENO : Categoria.ESTRANEO;
    }
}
