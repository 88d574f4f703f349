/*
 * Recognises death chests: a block counts only if its current state is a chest whose persistent
 * data carries the dio:cassa-morte key.
 */
package it.f66.dio;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;

/** Le casse lasciate dai morti. */
final class Epurazioni {

    /** Il segno delle casse dei morti. */
    private static final NamespacedKey CASSA_MORTE = NamespacedKey.fromString("dio:cassa-morte");

    /** Se il blocco è uno scrigno segnato come cassa di un morto. */
    static boolean cassaMorte(Block b) {
        return b.getState(false) instanceof Chest c && c.getPersistentDataContainer().has(CASSA_MORTE);
    }
}
