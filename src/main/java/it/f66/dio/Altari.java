/*
 * Tests whether a block is a cult's altar chest by matching the world name and the exact
 * coordinates, and waxes a sign one tick later through the scheduler, so the sign is changed only
 * after its new lines have been written.
 */
package it.f66.dio;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;

/** Gli altari: la loro cassa, e la cera sui cartelli. */
final class Altari {

    private Altari() {}

    /** Il blocco e' la cassa dell'altare (null: no). */
    static boolean eCassa(Modello.Altare a, Block b) {
        return a != null && b.getX() == a.cx && b.getY() == a.cy && b.getZ() == a.cz
                && b.getWorld().getName().equals(a.mondo);
    }

    /** Incera il cartello al tick dopo, quando le righe del SignChangeEvent sono scritte. */
    static void incera(Dio plugin, Block cartello) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (cartello.getState(false) instanceof org.bukkit.block.Sign s) {
                s.setWaxed(true);
                s.update(true, false);
            }
        });
    }
}
