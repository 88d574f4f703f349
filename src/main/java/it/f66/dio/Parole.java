/*
 * Normalises command words typed in English or Italian to the lower-case Italian form the command
 * code compares, and maps an Italian word back to English for display.
 */
package it.f66.dio;

import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/** Le parole dei comandi: si scrivono in italiano o in inglese, si mostrano in inglese. */
final class Parole {

    /** Parola inglese → parola italiana; le altre (info, on, off, help) sono uguali. */
    private static final Map<String, String> IT = Map.of(
            "cleanup", "pulizia", "mission", "missione", "trust", "fidati", "untrust", "sfiducia",
            "list", "lista", "template", "modello", "all", "tutte", "cult", "culto",
            "faction", "fazione", "rank", "grado");

    /** La parola italiana di una parola di comando scritta, in minuscolo. */
    static String it(String parola) {
        String p = parola.toLowerCase(Locale.ROOT);
        // Unknown words pass through lower-cased. Example: "INFO" gives "info", and "Mission"
        // gives "missione".
        return IT.getOrDefault(p, p);
    }

    /** Il valore scritto (on, off, tutte, culto...) in italiano, in minuscolo. */
    static String voce(String parola) {
        return it(parola);
    }

    /** La parola come la vede chi legge: in inglese, come il file di lingua. */
    static String mostra(CommandSender s, String it) {
        // Searches the values one by one. A word with no English entry is shown exactly as given.
        for (Map.Entry<String, String> e : IT.entrySet()) if (e.getValue().equals(it)) return e.getKey();
        return it;
    }
}
