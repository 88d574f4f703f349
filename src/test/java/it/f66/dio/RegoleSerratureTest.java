/*
 * Tests the lock rules in Regole without a server. Trust entries are strings built by the voce
 * helpers. fidato matches them against a uuid, cult, rank and faction, and cambiaFiducia edits a
 * list in place. Command text is normalised and aliases are expanded.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RegoleSerratureTest {

    /**
     * The ids are random on each run, so the tests depend only on the two being different.
     */
    private static final UUID ANNA = UUID.randomUUID(), BRUNO = UUID.randomUUID();

    /** Ogni tipo di voce: il giocatore per uuid, il culto, il grado e i superiori nel suo culto, la fazione. */
    @Test
    void fidatoPerOgniVoce() {
        List<String> g = List.of(Regole.vocePerGiocatore(ANNA, "Anna"));
        // A player entry matches by uuid alone, and nulls stand for no cult, rank or faction.
        assertTrue(Regole.fidato(g, ANNA, null, null, null));
        assertFalse(Regole.fidato(g, BRUNO, null, null, null));

        List<String> c = List.of(Regole.vocePerCulto("Zeus"));
        // Cult names match without regard to case.
        assertTrue(Regole.fidato(c, BRUNO, "zeus", Modello.Grado.FEDELE, null));
        assertFalse(Regole.fidato(c, BRUNO, "Era", Modello.Grado.PAPA, null));

        List<String> r = List.of(Regole.vocePerGrado("Zeus", Modello.Grado.DEVOTO));
        // A rank entry accepts that rank or a higher one in the same cult: FEDELE is below DEVOTO
        // and PAPA above it. The same rank in another cult, or no cult at all, is refused.
        assertFalse(Regole.fidato(r, BRUNO, "Zeus", Modello.Grado.FEDELE, null));
        assertTrue(Regole.fidato(r, BRUNO, "Zeus", Modello.Grado.DEVOTO, null));
        assertTrue(Regole.fidato(r, BRUNO, "Zeus", Modello.Grado.PAPA, null));
        assertFalse(Regole.fidato(r, BRUNO, "Era", Modello.Grado.PAPA, null));
        assertFalse(Regole.fidato(r, BRUNO, null, null, null));

        List<String> f = List.of(Regole.vocePerFazione("Rossi"));
        assertTrue(Regole.fidato(f, BRUNO, null, null, "rossi"));
        // A top rank in a cult doesn't replace a faction match.
        assertFalse(Regole.fidato(f, BRUNO, "Rossi", Modello.Grado.PAPA, "Blu"));
    }

    /** La voce di un giocatore rinominato sostituisce la vecchia; si toglie per uuid; nulla cambia se c'è già o manca. */
    @Test
    void cambiaFiduciaPerUuid() {
        // The list is mutable because cambiaFiducia changes it in place and reports whether it
        // did.
        List<String> l = new ArrayList<>(List.of(Regole.vocePerCulto("Zeus"), Regole.vocePerGiocatore(ANNA, "Anna")));
        assertFalse(Regole.cambiaFiducia(l, Regole.vocePerGiocatore(ANNA, "Anna"), true));
        // The same uuid under a new name replaces the old entry in its place, so the order stays
        // the cult first, then the player.
        assertTrue(Regole.cambiaFiducia(l, Regole.vocePerGiocatore(ANNA, "Annina"), true));
        assertEquals(List.of(Regole.vocePerCulto("Zeus"), Regole.vocePerGiocatore(ANNA, "Annina")), l);
        assertTrue(Regole.cambiaFiducia(l, Regole.vocePerGiocatore(ANNA, "Anna"), false));
        assertFalse(Regole.cambiaFiducia(l, Regole.vocePerGiocatore(BRUNO, "Bruno"), false));
        // The literal text culto:zeus removes the entry that vocePerCulto built from "Zeus".
        assertTrue(Regole.cambiaFiducia(l, "culto:zeus", false));
        assertEquals(List.of(), l);
    }

    /** La prima riga del cartello senza colori, spazi e minuscole. */
    @Test
    void normalizzaRiga() {
        // Colour codes with & or §, and outer spaces, are stripped and the letters upper-cased.
        // null gives the empty string.
        assertEquals("[KEY]", Regole.normalizzaRiga(" &6[key] "));
        assertEquals("[KEY]", Regole.normalizzaRiga("§l§a[Key]"));
        assertEquals("", Regole.normalizzaRiga(null));
    }

    /** Gli alias: si davanti mette info, sf mette fidati; il comando pieno resta com'è. */
    @Test
    void argomentiSerratura() {
        // The alias is matched in any case, and its word goes before the given arguments. Any
        // other label, like the full command, keeps the arguments unchanged.
        assertArrayEquals(new String[] {"info"}, Regole.argomentiSerratura("si", new String[0]));
        assertArrayEquals(new String[] {"fidati", "Anna", "tutte"}, Regole.argomentiSerratura("SF", new String[] {"Anna", "tutte"}));
        assertArrayEquals(new String[] {"lista"}, Regole.argomentiSerratura("serratura", new String[] {"lista"}));
    }
}
