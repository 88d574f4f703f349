/*
 * Holds the plugin's plain data types (cults with their members and altars, factions and locks)
 * and turns locks and trust templates to and from YAML. Locks are written under serrature with a
 * running number, and each point is stored as "x,y,z" text. Reading is lenient: an entry that
 * fails to parse is dropped and the load goes on. The text methods render the same layout into a
 * standalone YAML string.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** I dati del plugin: culti, membri, altari, fazioni e serrature. */
final class Modello {

    /** I gradi di un culto, dal più basso. */
    enum Grado {
        /**
         * Declared from the lowest rank up, so ordinal() grows with rank.
         */
        FEDELE, DEVOTO, SACERDOTE, PAPA;

        /** Il grado dal nome dell'enum o dalla parola mostrata; null se nessuno. */
        static Grado daNome(String testo) {
            for (Grado g : values())
                if (g.name().equalsIgnoreCase(testo) || g.testo(null).equalsIgnoreCase(testo)) return g;
            return null;
        }

        /** Il nome del grado per chi legge. */
        String testo(CommandSender s) {
            // The key is rank. followed by the lower-case name, e.g. rank.sacerdote. A missing key
            // comes back as the key itself.
            return Lang.t(s, "rank." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Un membro di un culto. */
    static final class Membro {
        UUID id;
        String nome;
        /**
         * New members start at the lowest rank.
         */
        Grado grado = Grado.FEDELE;
        int fede;
        long visto;
        UUID coniuge;
    }

    /** Il blocco dell'altare, che è anche la sua cassa. */
    static final class Altare {
        String mondo;
        /**
         * Block coordinates of the altar in the world named mondo.
         */
        int cx, cy, cz;
    }

    /** Una divinità e il suo culto. */
    static final class Divinita {
        String nome;
        UUID fondatore;
        final Map<UUID, Membro> membri = new LinkedHashMap<>();
        final Map<UUID, String> banditi = new HashMap<>(), inviti = new HashMap<>(), pegni = new HashMap<>();
        Altare altare, attesa;
        /** Fine della crociata (ms), 0 se nessuna. */
        long crociataFine;

        Membro membro(UUID id) { return membri.get(id); }

        /**
         * A null fondatore gives false, because the given id is the receiver of equals.
         */
        boolean eFondatore(UUID id) { return id.equals(fondatore); }
    }

    /** Una fazione, con la sua casa e il focolare. */
    static final class Fazione {
        String nome;
        UUID leader;
        final Map<UUID, String> membri = new LinkedHashMap<>(), autorizzati = new LinkedHashMap<>();
        long ultimoIngresso;
        /** La casa (mondo null: nessuna casa). */
        String mondo;
        int minX, minZ, maxX, maxZ;
        /** Il blocco del focolare x, y, z in {@code mondo}, o null. */
        int[] focolare;
    }

    /** Una serratura: il cartello, i blocchi chiusi e gli appoggi. */
    static final class Serratura {
        String mondo;
        int sx, sy, sz;
        /**
         * Each point is an int[3] holding x, y and z.
         */
        final List<int[]> blocchi = new ArrayList<>(), appoggi = new ArrayList<>();
        final List<String> fiducia = new ArrayList<>();
        String tipo;
        UUID proprietario;
        String nome;
    }

    // ---------- YAML: "serrature.<n>" e "modelli.<uuid>" ----------

    /** Le serrature di un file, nuovo o vecchio che sia. */
    static List<Serratura> caricaSerrature(ConfigurationSection cfg) {
        List<Serratura> l = new ArrayList<>();
        ConfigurationSection tutte = cfg.getConfigurationSection("serrature");
        if (tutte == null) return l;
        for (String k : tutte.getKeys(false)) {
            // A key that is not a section gives a null c, and the exception it causes is caught
            // below like any other parse failure.
            ConfigurationSection c = tutte.getConfigurationSection(k);
            // A malformed entry (no section, bad owner or coordinates) is skipped.
            try {
                Serratura s = new Serratura();
                s.mondo = c.getString("mondo");
                // punto throws on a missing or malformed text, so a lock without a valid sign
                // position is skipped.
                int[] cartello = punto(c.getString("cartello"));
                s.sx = cartello[0]; s.sy = cartello[1]; s.sz = cartello[2];
                for (String p : c.getStringList("blocchi")) s.blocchi.add(punto(p));
                for (String p : c.getStringList("appoggi")) s.appoggi.add(punto(p));
                s.fiducia.addAll(c.getStringList("fiducia"));
                s.tipo = c.getString("tipo");
                // UUID.fromString rejects a malformed owner, and a missing one throws as well.
                s.proprietario = UUID.fromString(c.getString("proprietario"));
                s.nome = c.getString("nome");
                // A lock with no world or no closed blocks is dropped even when everything else
                // parsed.
                if (s.mondo != null && !s.blocchi.isEmpty()) l.add(s);
            } catch (RuntimeException e) {
                // skipped
            }
        }
        return l;
    }

    /** I modelli di fiducia per proprietario. */
    static Map<UUID, List<String>> caricaModelli(ConfigurationSection cfg) {
        Map<UUID, List<String>> m = new HashMap<>();
        ConfigurationSection sez = cfg.getConfigurationSection("modelli");
        if (sez == null) return m;
        for (String k : sez.getKeys(false)) {
            try {
                // getStringList gives an empty list for a key that is not a list. Wrapping it in a
                // new ArrayList gives the caller a list it can change.
                m.put(UUID.fromString(k), new ArrayList<>(sez.getStringList(k)));
            } catch (IllegalArgumentException e) {
                // not a UUID: skipped
            }
        }
        return m;
    }

    /** Una copia indipendente della serratura. */
    static Serratura copia(Serratura s) {
        // Point arrays are cloned and lists refilled, so changing the copy never touches the
        // original's arrays or lists. UUID and String values are immutable and shared.
        Serratura c = new Serratura();
        c.mondo = s.mondo;
        c.sx = s.sx; c.sy = s.sy; c.sz = s.sz;
        for (int[] p : s.blocchi) c.blocchi.add(p.clone());
        for (int[] p : s.appoggi) c.appoggi.add(p.clone());
        c.fiducia.addAll(s.fiducia);
        c.tipo = s.tipo;
        c.proprietario = s.proprietario;
        c.nome = s.nome;
        return c;
    }

    /** Scrive le serrature sotto "serrature", una sezione numerata ciascuna. */
    static void scriviSerrature(ConfigurationSection cfg, List<Serratura> l) {
        // Keys are the list indexes 0 to n-1. caricaSerrature does not rely on them; it reads
        // whatever keys are present.
        for (int i = 0; i < l.size(); i++) {
            Serratura s = l.get(i);
            String k = "serrature." + i + ".";
            cfg.set(k + "mondo", s.mondo);
            cfg.set(k + "cartello", s.sx + "," + s.sy + "," + s.sz);
            cfg.set(k + "blocchi", righe(s.blocchi));
            cfg.set(k + "appoggi", righe(s.appoggi));
            cfg.set(k + "fiducia", new ArrayList<>(s.fiducia));
            cfg.set(k + "tipo", s.tipo);
            cfg.set(k + "proprietario", s.proprietario.toString());
            cfg.set(k + "nome", s.nome);
        }
    }

    /** Il testo YAML di un gruppo di serrature. */
    static String testoSerrature(List<Serratura> l) {
        YamlConfiguration y = new YamlConfiguration();
        scriviSerrature(y, l);
        return y.saveToString();
    }

    /** Il testo YAML dei modelli. */
    static String testoModelli(Map<UUID, List<String>> m) {
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<UUID, List<String>> e : m.entrySet()) y.set("modelli." + e.getKey(), new ArrayList<>(e.getValue()));
        return y.saveToString();
    }

    private static List<String> righe(List<int[]> punti) {
        List<String> r = new ArrayList<>();
        // Example: {10, 64, -3} becomes "10,64,-3", the form punto reads back.
        for (int[] p : punti) r.add(p[0] + "," + p[1] + "," + p[2]);
        return r;
    }

    private static int[] punto(String testo) {
        // Spaces around numbers are allowed and extra parts are ignored. Fewer than three parts or
        // a bad number throw a RuntimeException, which caricaSerrature catches.
        String[] p = testo.split(",");
        return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())};
    }
}
