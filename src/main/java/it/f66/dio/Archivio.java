/*
 * Stores keyed data as one YAML file per key. Callers mark keys; salvaPoi takes a snapshot of each
 * on the main thread and hands the write to an async task, while salvaOra writes everything on the
 * calling thread. A running version number stamps each snapshot, and the synchronized scrivi
 * remembers, per key, the version last written, so an older snapshot never overwrites a newer
 * file. Keys become file names through a reversible percent encoding of their UTF-8 bytes.
 */
package it.f66.dio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Archivio YAML per chiave: un file per chiave in una cartella, scritto fuori dal thread principale. */
final class Archivio {

    /** Da dove vengono i dati da salvare. */
    interface Sorgente {
        /** Una copia dei dati della chiave, presa sul thread principale; null: il file si cancella. */
        Object istantanea(String chiave);
        /** Il testo YAML di un'istantanea, anche fuori dal thread principale. */
        String testo(Object istantanea);
    }

    private final Plugin plugin;
    private final File dir;
    private final Sorgente sorgente;
    /** Chiavi da salvare. */
    private final Set<String> segnate = ConcurrentHashMap.newKeySet();
    /** Chiavi in scrittura fuori dal thread principale. */
    private final Set<String> inVolo = ConcurrentHashMap.newKeySet();
    /** L'ultima versione data a un'istantanea (thread principale). */
    private long versione;
    /** Chiave → versione dell'ultima istantanea scritta; un'istantanea piu' vecchia non la sovrascrive. */
    private final Map<String, Long> scritte = new HashMap<>();

    Archivio(Plugin plugin, File dir, Sorgente sorgente) {
        this.plugin = plugin;
        this.dir = dir;
        this.sorgente = sorgente;
    }

    /** La chiave va salvata. */
    void segna(String chiave) { segnate.add(chiave); }

    /** Salva le chiavi segnate: istantanea qui, scrittura fuori dal thread principale. */
    void salvaPoi() {
        // Iterates over a copy because a finished async write may add a failed key back to segnate
        // during the loop.
        for (String k : new ArrayList<>(segnate)) {
            // One write per key at a time: a key still being written waits for the next round.
            if (inVolo.contains(k)) continue;
            segnate.remove(k);
            Object foto = sorgente.istantanea(k);
            // The version is taken on the main thread in snapshot order, so a later snapshot
            // always carries a higher number.
            long v = ++versione;
            inVolo.add(k);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // A failed write marks the key again, so a later round retries it.
                try { if (!scrivi(k, v, foto)) segnate.add(k); }
                finally { inVolo.remove(k); }
            });
        }
    }

    /** Salva subito, su questo thread, tutte le chiavi segnate o in scrittura. */
    void salvaOra() {
        // Keys still being written count too: a write that has not started is dropped when the plugin stops.
        segnate.addAll(inVolo);
        for (String k : new ArrayList<>(segnate)) {
            segnate.remove(k);
            // Each key gets a fresh snapshot and a version higher than any given before, so
            // scrivi's version check lets this write replace whatever an async write put down.
            if (!scrivi(k, ++versione, sorgente.istantanea(k))) segnate.add(k);
        }
    }

    /** Quante chiavi sono segnate o in scrittura. */
    int inAttesa() {
        Set<String> tutte = new HashSet<>(segnate);
        tutte.addAll(inVolo);
        return tutte.size();
    }

    /** Cancella il file della chiave. */
    void rimuovi(String chiave) { scrivi(chiave, ++versione, null); }

    /** Scrive (o cancella, con foto null) il file della chiave; falso se non ci e' riuscito. */
    private synchronized boolean scrivi(String chiave, long v, Object foto) {
        // A newer snapshot of this key is already on disk (e.g. salvaOra ran during an async write).
        if (scritte.getOrDefault(chiave, 0L) > v) return true;
        Path file = new File(dir, fileDellaChiave(chiave) + ".yml").toPath();
        try {
            if (foto == null) Files.deleteIfExists(file);
            else {
                Files.createDirectories(dir.toPath());
                // Writing to a sibling .tmp file and then moving it over the target means a failed
                // write leaves the old file whole rather than truncated.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, sorgente.testo(foto), StandardCharsets.UTF_8);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            scritte.put(chiave, v);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning(file + ": " + e);
            return false;
        }
    }

    /** Il nome del file (senza ".yml") di una chiave: fuori da [A-Za-z0-9._-] ogni byte UTF-8 diventa %XX. */
    static String fileDellaChiave(String chiave) {
        StringBuilder nome = new StringBuilder();
        for (byte b : chiave.getBytes(StandardCharsets.UTF_8)) {
            // Masks to 0 to 255 because Java bytes are signed, so the bytes of multi-byte
            // characters stay positive; e.g. a space, byte 32, becomes "%20" since 32 >> 4 is 2
            // and 32 & 15 is 0.
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') nome.append((char) c);
            else nome.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return nome.toString();
    }

    /** La chiave di un nome di file (senza ".yml"): l'inverso di {@link #fileDellaChiave}. */
    static String chiaveDelFile(String nome) {
        byte[] b = nome.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream chiave = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            // A '%' not followed by two hex digits is kept as it is.
            int alto = i + 2 < b.length && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1;
            // Example: "a%20b" gives "a b", because '2' and '0' are hex digits and 2 << 4 | 0 is
            // 32; the i + 2 bound keeps a '%' in the last two positions literal.
            int basso = alto < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (basso < 0) chiave.write(b[i]);
            else { chiave.write(alto << 4 | basso); i += 2; }
        }
        // All bytes are decoded before the string is built, so a multi-byte UTF-8 character spread
        // over several %XX groups comes back intact.
        return chiave.toString(StandardCharsets.UTF_8);
    }
}
