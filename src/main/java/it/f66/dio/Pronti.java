/*
 * Defers a piece of world work until the chunks it touches are loaded. Callers build chunk keys
 * with chiave or aggiungi, and quando loads what is missing, then schedules the work on the
 * server's main thread.
 */
package it.f66.dio;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Esegue un lavoro quando i chunk che gli servono sono caricati. */
final class Pronti {

    private final Plugin plugin;

    Pronti(Plugin plugin) {
        this.plugin = plugin;
    }

    /** La chiave di un chunk. */
    static long chiave(int cx, int cz) {
        return Chunk.getChunkKey(cx, cz);
    }

    /** Aggiunge le chiavi dei chunk dei blocchi entro il raggio da x, z. */
    static void aggiungi(Set<Long> s, int x, int z, int raggio) {
        // Example: x = 20 with raggio 5 covers blocks 15 to 25, which are chunks 0 and 1.
        for (int cx = (x - raggio) >> 4; cx <= (x + raggio) >> 4; cx++)
            for (int cz = (z - raggio) >> 4; cz <= (z + raggio) >> 4; cz++) s.add(chiave(cx, cz));
    }

    /** Carica i chunk mancanti ed esegue il lavoro al tick dopo. */
    void quando(World w, Set<Long> chunk, boolean genera, Runnable lavoro) {
        // The key holds x in its low 32 bits and z in its high 32 bits.
        for (long k : chunk) {
            int cx = (int) k, cz = (int) (k >> 32);
            // genera decides whether a chunk that was never generated may be created while
            // loading.
            if (!w.isChunkLoaded(cx, cz)) w.loadChunk(cx, cz, genera);
        }
        // A disabled plugin (as in onDisable) cannot schedule tasks: the work runs now.
        if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, lavoro);
        else lavoro.run();
    }
}
