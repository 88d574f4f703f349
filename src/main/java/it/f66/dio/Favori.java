/*
 * Small player helpers: a check for a persistent-data mark on the player, and item giving that
 * drops at the player's feet whatever addItem reports as not fitting.
 */
package it.f66.dio;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Piccoli aiuti sui giocatori. */
final class Favori {

    private static final NamespacedKey A_TERRA = NamespacedKey.fromString("assedio:a-terra");

    private Favori() {}

    /** Il giocatore porta il segno "assedio:a-terra". */
    static boolean aTerra(Player p) { return p.getPersistentDataContainer().has(A_TERRA); }

    /** Nell'inventario; quel che non ci sta cade ai piedi. */
    static void dai(Player p, ItemStack s) {
        for (ItemStack resto : p.getInventory().addItem(s).values()) p.getWorld().dropItem(p.getLocation(), resto);
    }
}
