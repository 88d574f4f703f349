/*
 * Keeps the factions in memory, keyed by lowercase name, and stores each as its own YAML file; the
 * constructor reads them all, and salvaOra writes back the keys marked with segna. A faction holds
 * members and authorised players, an optional rectangular home in one world and an optional hearth
 * block; casaDi and focolareDi check points against these by linear scan. pulisci removes a player
 * from every faction and has the lock code drop their locks in the home before a faction left
 * without members is removed.
 */
package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Le fazioni: un file YAML per fazione, case e focolari. */
final class Fazioni {

    private final Dio plugin;
    private final File dir;
    /** Tutte le fazioni; chiave il nome in minuscolo. */
    final Map<String, Modello.Fazione> tutte = new LinkedHashMap<>();
    /** Chiave → file da cui la fazione e' stata letta. */
    private final Map<String, File> file = new HashMap<>();
    /** Chiavi da salvare. */
    private final Set<String> segnate = new LinkedHashSet<>();

    Fazioni(Dio plugin, File dir) {
        this.plugin = plugin;
        this.dir = dir;
        // Files are read in name order, so when two files give names that are equal ignoring case,
        // the later one replaces the earlier in tutte.
        for (File fl : Dio.fileDati(dir)) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(fl);
            Modello.Fazione f = new Modello.Fazione();
            String n = fl.getName();
            // Without a nome entry, the name comes from the file name without ".yml", with percent
            // escapes decoded.
            f.nome = y.getString("nome", Archivio.chiaveDelFile(n.substring(0, n.length() - 4)));
            f.leader = Dio.uuid(y.getString("leader"));
            f.ultimoIngresso = y.getLong("ultimo-ingresso", 0L);
            Dio.nomi(y.getConfigurationSection("membri"), f.membri);
            Dio.nomi(y.getConfigurationSection("autorizzati"), f.autorizzati);
            ConfigurationSection casa = y.getConfigurationSection("casa");
            if (casa != null) {
                f.mondo = casa.getString("mondo");
                f.minX = casa.getInt("min-x"); f.minZ = casa.getInt("min-z");
                f.maxX = casa.getInt("max-x"); f.maxZ = casa.getInt("max-z");
            }
            ConfigurationSection fuoco = y.getConfigurationSection("focolare");
            if (fuoco != null) f.focolare = new int[]{fuoco.getInt("x"), fuoco.getInt("y"), fuoco.getInt("z")};
            // The map key comes from the name inside the file, not from the file name, and file
            // remembers the path actually read, so saving rewrites that same file.
            String k = chiave(f);
            tutte.put(k, f);
            file.put(k, fl);
        }
    }

    private static String chiave(Modello.Fazione f) { return f.nome.toLowerCase(Locale.ROOT); }

    /** La fazione va salvata. */
    void segna(Modello.Fazione f) { segnate.add(chiave(f)); }

    /** Scrive le fazioni segnate; quelle che non esistono piu' perdono il file. */
    void salvaOra() {
        // The marks are copied and cleared first, so keys that fail below can be marked again for
        // the next call without being retried in this loop.
        List<String> giro = new ArrayList<>(segnate);
        segnate.clear();
        for (String k : giro) {
            // A faction never loaded from disk gets a file named from its encoded key.
            File fl = file.computeIfAbsent(k, x -> new File(dir, Archivio.fileDellaChiave(x) + ".yml"));
            Modello.Fazione f = tutte.get(k);
            if (f == null) {
                // A key with no faction means the faction was removed: its file is deleted, and a
                // deletion that fails while the file still exists keeps the key marked for a
                // retry.
                if (fl.delete() || !fl.exists()) file.remove(k);
                else segnate.add(k);
                continue;
            }
            YamlConfiguration y = new YamlConfiguration();
            y.set("nome", f.nome);
            if (f.leader != null) y.set("leader", f.leader.toString());
            y.set("ultimo-ingresso", f.ultimoIngresso);
            for (var e : f.membri.entrySet()) y.set("membri." + e.getKey(), e.getValue());
            for (var e : f.autorizzati.entrySet()) y.set("autorizzati." + e.getKey(), e.getValue());
            if (f.mondo != null) {
                y.set("casa.mondo", f.mondo);
                y.set("casa.min-x", f.minX); y.set("casa.min-z", f.minZ);
                y.set("casa.max-x", f.maxX); y.set("casa.max-z", f.maxZ);
            }
            if (f.focolare != null) {
                y.set("focolare.x", f.focolare[0]); y.set("focolare.y", f.focolare[1]); y.set("focolare.z", f.focolare[2]);
            }
            try {
                // mkdirs covers a first save when the folder does not exist yet.
                dir.mkdirs();
                y.save(fl);
            } catch (IOException e) {
                segnate.add(k);
                plugin.getLogger().warning(fl + ": " + e);
            }
        }
    }

    /** La fazione con quel nome, senza badare alle maiuscole. */
    Modello.Fazione fazione(String nome) { return tutte.get(nome.toLowerCase(Locale.ROOT)); }

    /** Il nome della fazione di cui il giocatore e' membro, o null. */
    String nomeDi(UUID id) {
        for (Modello.Fazione f : tutte.values()) if (f.membri.containsKey(id)) return f.nome;
        return null;
    }

    /** La fazione la cui casa contiene il punto. */
    Modello.Fazione casaDi(World w, int x, int z) {
        for (Modello.Fazione f : tutte.values())
            if (f.mondo != null && f.mondo.equals(w.getName())
                    && x >= f.minX && x <= f.maxX && z >= f.minZ && z <= f.maxZ) return f;
        return null;
    }

    Modello.Fazione casaDi(Block b) { return casaDi(b.getWorld(), b.getX(), b.getZ()); }

    Modello.Fazione casaDi(Location l) { return casaDi(l.getWorld(), l.getBlockX(), l.getBlockZ()); }

    /** La fazione il cui focolare e' quel blocco. */
    Modello.Fazione focolareDi(Block b) {
        for (Modello.Fazione f : tutte.values()) {
            int[] p = f.focolare;
            if (p != null && p[0] == b.getX() && p[1] == b.getY() && p[2] == b.getZ()
                    && b.getWorld().getName().equals(f.mondo)) return f;
        }
        return null;
    }

    /** Il giocatore e' autorizzato nella fazione. */
    boolean autorizzato(UUID id, Modello.Fazione f) { return f.autorizzati.containsKey(id); }

    /** Il giocatore esce da ogni fazione (membro o autorizzato): il posto di leader passa a un
     *  altro membro, la fazione senza membri sparisce, le sue serrature nella casa cadono. */
    int pulisci(UUID id, String nome, Pulizia pulizia) {
        int uscite = 0;
        for (Modello.Fazione f : new ArrayList<>(tutte.values())) {
            boolean membro = f.membri.remove(id) != null;
            // Both removals always run before the test, so a player who is only authorised is
            // counted and handled too.
            if (f.autorizzati.remove(id) == null && !membro) continue;
            uscite++;
            // Before the faction may go: togliDiChiEsce finds the home through casaDi.
            plugin.serrature.togliDiChiEsce(f, id);
            if (f.membri.isEmpty()) tutte.remove(chiave(f));
            else if (id.equals(f.leader)) {
                // The new leader is the first remaining member in the members map's iteration
                // order.
                f.leader = f.membri.keySet().iterator().next();
                pulizia.avvisa(f.leader, "cleanup.you-leader", "faction", f.nome, "player", nome);
            }
            segna(f);
        }
        // The count is the number of factions the player left, as member, as authorised, or both.
        return uscite;
    }
}
