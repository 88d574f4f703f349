/*
 * Builds the Adventure books shown to players from language keys. Each page's text comes through
 * Lang, its ampersand colour codes are turned into a component, and the pages are wrapped in a
 * book with an empty title and author. Multi-page texts are read by numbering keys until one is
 * missing.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/** I libri mostrati ai giocatori. */
final class Libro {

    private Libro() {}

    /** Le serrature del giocatore: tipo, posizione e fiducia, una per pagina. */
    static Book serrature(Dio plugin, Player p) {
        List<Component> pagine = new ArrayList<>();
        // Scans every lock the plugin holds and keeps only those owned by this player, one page
        // each.
        for (Modello.Serratura s : plugin.serrature.tutte) {
            if (!s.proprietario.equals(p.getUniqueId())) continue;
            String fiducia = s.fiducia.isEmpty() ? Lang.t(p, "lock.trust-none")
                    : Lang.t(p, "lock.trust-list", "list", plugin.serrature.elenco(s.fiducia));
            pagine.add(pagina(Lang.t(p, "lock.book-entry", "type", Regole.nomeTipo(p, s.tipo),
                    "world", s.mondo, "x", s.sx, "y", s.sy, "z", s.sz, "trust", fiducia)));
        }
        // A player with no locks still gets a one-page book rather than an empty one.
        if (pagine.isEmpty()) pagine.add(pagina(Lang.t(p, "lock.book-empty")));
        return libro(pagine);
    }

    /** La guida ai cartelli [KEY] e al comando /serratura. */
    static Book guidaSerrature(Dio plugin, Player p) {
        return libro(pagine(p, "lock.guide-page", "max", plugin.serratureMassime));
    }

    /** Le regole della missione sospesi; la pagina della grazia solo con tregua. */
    static Book sospeso(Player p, int quota, long minuti, boolean tregua) {
        List<Component> pagine = pagine(p, "airborne.book-page", "height", quota, "minutes", minuti);
        // Index 1 puts the grace page right after the first rules page and shifts the others back.
        if (tregua) pagine.add(1, pagina(Lang.t(p, "airborne.book-grace")));
        return libro(pagine);
    }

    /** Le pagine radice1, radice2, ... finche' la chiave esiste (la prima sempre). */
    private static List<Component> pagine(Player p, String radice, Object... args) {
        List<Component> pagine = new ArrayList<>();
        // Page 1 is always added, even when its key is missing, so the book is never empty.
        // Example: with page1 and page2 defined, the loop stops at 3 with two pages.
        for (int i = 1; ; i++) {
            String chiave = radice + i, testo = Lang.t(p, chiave, args);
            // Lang.t gives the key back when it is missing.
            if (i > 1 && testo.equals(chiave)) return pagine;
            pagine.add(pagina(testo));
        }
    }

    private static Component pagina(String testo) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(testo);
    }

    private static Book libro(List<Component> pagine) {
        return Book.book(Component.empty(), Component.empty(), pagine);
    }
}
