/*
 * Keeps per-player outcome counts in memory, raises them when the mission code reports a result,
 * and moves them to and from the plugin's general YAML. Every change calls segnaGenerale on the
 * plugin. carica replaces the whole map, and salva writes each count as metrica.<uuid>.<outcome>.
 */
package it.f66.dio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Contatori per giocatore degli esiti della missione sospesi ("vinte", "perse"). */
final class Metrica {

    private final Dio plugin;
    /** Giocatore → esito → quante volte. */
    private final Map<UUID, Map<String, Integer>> conti = new HashMap<>();

    Metrica(Dio plugin) {
        this.plugin = plugin;
    }

    /** I giocatori che hanno contatori. */
    Set<UUID> giocatori() {
        // Returns a copy, so callers may call dimentica while iterating over it.
        return new HashSet<>(conti.keySet());
    }

    void dimentica(UUID id) {
        // Marks the data only when the player actually had counts.
        if (conti.remove(id) != null) plugin.segnaGenerale();
    }

    /** Aggiunge uno al contatore dell'esito. */
    void conta(UUID id, String cosa) {
        // The TreeMap keeps outcomes sorted by name, so they are written in a stable order. merge
        // starts a new outcome at 1.
        conti.computeIfAbsent(id, k -> new TreeMap<>()).merge(cosa, 1, Integer::sum);
        plugin.segnaGenerale();
    }

    /** Legge la sezione "metrica": uuid → esito → numero. */
    void carica(ConfigurationSection cfg) {
        // Cleared first, so loading a file without the section leaves no counts at all.
        conti.clear();
        ConfigurationSection s = cfg.getConfigurationSection("metrica");
        if (s == null) return;
        for (String chiave : s.getKeys(false)) {
            ConfigurationSection g = s.getConfigurationSection(chiave);
            if (g == null) continue;
            Map<String, Integer> m = new TreeMap<>();
            for (String cosa : g.getKeys(false)) m.put(cosa, g.getInt(cosa));
            // Keys that are not valid UUIDs are skipped.
            try { conti.put(UUID.fromString(chiave), m); } catch (IllegalArgumentException ignored) {}
        }
    }

    void salva(YamlConfiguration yml) {
        conti.forEach((id, m) -> m.forEach((cosa, n) -> yml.set("metrica." + id + "." + cosa, n)));
    }
}
