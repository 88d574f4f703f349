/*
 * Spreads keyed jobs across server ticks: accoda queues each key once in arrival order, and tick,
 * run every tick by the plugin, takes jobs from the head until about two milliseconds have passed.
 */
package it.f66.dio;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Lavori a chiave eseguiti un poco per tick, perché un lavoro lungo non fermi il server. */
final class Budget {

    /** Il tempo concesso a ogni tick: due millisecondi. */
    private static final long NANOS = 2_000_000L;

    /** I lavori in attesa, nell'ordine in cui sono arrivati. */
    private final Map<String, Runnable> coda = new LinkedHashMap<>();

    /** Accoda un lavoro; se la chiave è già in coda, il nuovo si scarta. */
    void accoda(String chiave, Runnable lavoro) {
        // A duplicate key keeps its first job and its place in the queue.
        coda.putIfAbsent(chiave, lavoro);
    }

    /** Esegue i lavori già in coda finché c'è tempo; quelli accodati intanto vanno al tick dopo. */
    void tick() {
        // Time is checked only before each job, so a job that starts just before the deadline
        // still runs to its end and can push the tick past two milliseconds.
        long fine = System.nanoTime() + NANOS;
        // Only the jobs present when the tick starts are counted, and a job queued meanwhile goes
        // after them, so it waits for a later tick.
        for (int n = coda.size(); n > 0 && System.nanoTime() < fine; n--) {
            Iterator<Map.Entry<String, Runnable>> it = coda.entrySet().iterator();
            Map.Entry<String, Runnable> primo = it.next();
            Runnable lavoro = primo.getValue();
            // Removed before it runs, so the job may queue itself again under the same key.
            it.remove();
            lavoro.run();
        }
    }
}
