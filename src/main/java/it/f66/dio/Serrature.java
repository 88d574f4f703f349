/*
 * Keeps the registry of blocks locked by a [KEY] sign. It loads locks and per-owner trust
 * templates from the data files and indexes each locked block, support and sign position per
 * world, so a block can be looked up quickly. It also gives the archive per-owner snapshots. A
 * sign edit creates a lock only after checking the target, reserved blocks, protected land and the
 * per-player cap; the Bukkit listeners then use di and chiusa to refuse access, breaking,
 * explosions, fire, pistons, mob changes, dispensing and hopper transfers, and to stop redstone
 * from moving locked doors. Every change goes through segna so the owner's archive key is
 * rewritten, and removals go through togliDallIndice so the index, the owner groups and the
 * position sets stay in step. Breaking or placing a block next to a lock is followed one tick
 * later by pruning or extending its block list.
 */
package it.f66.dio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Serrature dei blocchi: i cartelli [KEY], l'indice blocco → serrature,
 *  le protezioni contro rotture, esplosioni, pistoni e tramogge, e il
 *  comando per fiducia e modelli. */
public final class Serrature implements Listener, Archivio.Sorgente {

    /** Le sei facce, in cerca di porte accanto al cartello. */
    private static final BlockFace[] SEI = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST};
    /** I quattro lati orizzontali. */
    private static final BlockFace[] LATI = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /** Chiave dei modelli. */
    static final String MODELLI = "#modelli";

    /**
     * Used for configuration values, the archive, messages and the faction, cult, altar and
     * mission lookups made by the checks below.
     */
    private final Dio plugin;
    /** Tutte le serrature. */
    final List<Modello.Serratura> tutte = new ArrayList<>();
    /** Proprietario → sue voci modello, copiate su ogni serratura nuova. */
    final Map<UUID, List<String>> modelli = new HashMap<>();
    /** Mondo → posizione → serrature che vi hanno un blocco, un appoggio o il cartello. */
    private final Map<String, Map<Long, List<Modello.Serratura>>> indice = new HashMap<>();
    /** Chiave d'archivio (il proprietario) → sue serrature. */
    private final Map<String, List<Modello.Serratura>> perProprietario = new HashMap<>();
    /** Chiavi dei file nel vecchio formato, senza proprietario: da migrare. */
    final List<String> vecchi = new ArrayList<>();
    /** Ultimo avviso di accesso negato, per giocatore. */
    private final Map<UUID, Long> avvisati = new HashMap<>();
    /** Ultimo avviso inviato al padrone per un tentativo, per serratura. */
    private final Map<Modello.Serratura, Long> tentativi = new HashMap<>();

    Serrature(Dio plugin, File dir) {
        // The plugin reference is stored first because proprietarioDi and indicizza run in this
        // constructor, and later calls such as segna need it.
        this.plugin = plugin;
        // I file per proprietario prima, i vecchi dopo: a parita' di posizione
        // resta la serratura del formato nuovo.
        List<File> dati = new ArrayList<>(Dio.fileDati(dir));
        // The sort key is a boolean, and false sorts before true, so files whose key parses as a
        // UUID come first. List.sort is stable, so files in each group keep the order that
        // Dio.fileDati gave them.
        dati.sort(java.util.Comparator.comparing(f -> proprietarioDi(chiaveDi(f)) == null));
        // Holds "world:x:y:z" of each sign already loaded; a later lock on the same sign position
        // is dropped, so with the sort above the new-format entry is the one that survives.
        java.util.Set<String> viste = new java.util.HashSet<>();
        for (File f : dati) {
            String chiave = chiaveDi(f);
            // Keys that are not UUIDs are remembered so that migraPerGiocatore can later delete
            // them once their locks have been rewritten under owner keys.
            if (proprietarioDi(chiave) == null) vecchi.add(chiave);
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
            for (Modello.Serratura s : Modello.caricaSerrature(cfg)) {
                // Set.add returns false for a position already seen, which is what skips the
                // duplicate.
                if (viste.add(s.mondo + ":" + s.sx + ":" + s.sy + ":" + s.sz)) tutte.add(s);
            }
            // putIfAbsent keeps the first template found for an owner, so a new-format file wins
            // over an old one for the same player.
            for (var e : Modello.caricaModelli(cfg).entrySet())
                modelli.putIfAbsent(e.getKey(), e.getValue());
        }
        // Indexing happens only after every file is read, so the dedup above has already chosen
        // which lock owns each sign position.
        for (Modello.Serratura s : tutte) indicizza(s);
    }

    // ---------- archivio per chiave del proprietario ----------

    static String regione(Modello.Serratura s) { return s.mondo + ":" + (s.sx >> 9) + ":" + (s.sz >> 9); }
    /**
     * The archive key is the owner UUID as text; regione instead groups by world and 512-block
     * cells, because >> 9 divides by 512 rounding down (sx 600 gives 1, sx -1 gives -1).
     */
    static String chiave(Modello.Serratura s)    { return s.proprietario.toString(); }

    /** La chiave di un file su disco (nome senza l'estensione di quattro caratteri). */
    private static String chiaveDi(File f) {
        // Drops the last four characters, an extension such as .yml, before Archivio.chiaveDelFile
        // turns the file name back into a key.
        String nome = f.getName();
        return Archivio.chiaveDelFile(nome.substring(0, nome.length() - 4));
    }

    /** Il proprietario se la chiave e' un UUID (formato nuovo), null se e' vecchia. */
    static UUID proprietarioDi(String chiave) {
        // The length test accepts only the 36-character canonical form. Any other key, or a
        // 36-character string that fails to parse, gives null and is treated as old format.
        try { return chiave.length() == 36 ? UUID.fromString(chiave) : null; }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Riscrive tutto per proprietario; solo se nulla resta in attesa si
     *  cancellano le vecchie chiavi, altrimenti si riprova. */
    void migraPerGiocatore() {
        // Nothing to do when no old-format keys were loaded or the archive does not exist yet.
        if (vecchi.isEmpty() || plugin.archivioSerrature == null) return;
        // Marks every lock and template dirty so that each owner key is written before any old key
        // is deleted.
        segnaTutte();
        plugin.archivioSerrature.salvaOra();
        // If the save left keys pending, the old files are kept and vecchi stays filled, so a
        // later call retries the whole migration.
        if (plugin.archivioSerrature.inAttesa() > 0) return;
        for (String c : vecchi) plugin.archivioSerrature.rimuovi(c);
        plugin.archivioSerrature.salvaOra();
        plugin.getLogger().info(Lang.t(null, "lock.log-per-player",
                "files", vecchi.size(), "locks", tutte.size()));
        // Cleared last, so the log line above can still report how many old keys were removed.
        vecchi.clear();
    }

    /** Una copia per serratura, riusata nelle istantanee finche' la serratura
     *  non cambia; chiave l'identita'. Svuotata ogni cinque minuti. */
    private final Map<Modello.Serratura, Modello.Serratura> copie = new java.util.IdentityHashMap<>();
    /**
     * Start of the current five-minute window; istantanea only checks it when it is called, so the
     * cache is emptied lazily.
     */
    private long copieDa = System.currentTimeMillis();

    /** Una serratura e' cambiata: butta la copia e avverti l'archivio. */
    void segna(Modello.Serratura s) {
        // Dropping the cached copy forces the next snapshot to copy the changed lock again instead
        // of reusing stale data.
        copie.remove(s);
        if (plugin.archivioSerrature != null) plugin.archivioSerrature.segna(chiave(s));
    }

    /**
     * Templates are saved under the same owner key as that owner's locks, so marking the UUID
     * rewrites the whole owner file.
     */
    void segnaModelli(UUID prop) { if (plugin.archivioSerrature != null)
        plugin.archivioSerrature.segna(prop.toString()); }

    void segnaModelli() { for (UUID prop : modelli.keySet()) segnaModelli(prop); }

    void segnaTutte() { for (Modello.Serratura s : tutte) segna(s); segnaModelli(); }

    // ---------- Archivio.Sorgente ----------

    @Override
    public Object istantanea(String chiave) {
        // Only UUID keys have a snapshot; an old-format key returns null.
        UUID prop = proprietarioDi(chiave);
        if (prop == null) return null;
        List<Modello.Serratura> gruppo = perProprietario.get(chiave);
        List<String> mod = modelli.get(prop);
        // Null means the owner has neither locks nor template entries to write.
        if ((gruppo == null || gruppo.isEmpty()) && (mod == null || mod.isEmpty())) return null;
        if (gruppo == null) gruppo = List.of();
        long ora = System.currentTimeMillis();
        // Once more than 300000 ms (five minutes) have passed since the last clear, every cached
        // copy is discarded.
        if (ora - copieDa > 300_000L) { copie.clear(); copieDa = ora; }
        List<Modello.Serratura> dentro = new ArrayList<>(gruppo.size());
        // computeIfAbsent reuses the copy made for a lock that has not changed since; segna
        // removes the entry whenever a lock changes.
        for (Modello.Serratura s : gruppo) dentro.add(copie.computeIfAbsent(s, Modello::copia));
        // The template list is copied so that later trust edits do not change what the snapshot
        // will write.
        return new Suo(prop,
                dentro,
                mod == null ? List.of() : new ArrayList<>(mod));
    }

    @Override
    public String testo(Object istantanea) { return testoDi(istantanea); }

    /** Foto di un gruppo di serrature. */
    static Object fotoRegione(List<Modello.Serratura> reg) {
        // Null and empty groups give null, meaning there is nothing to write.
        if (reg == null || reg.isEmpty()) return null;
        List<Modello.Serratura> dentro = new ArrayList<>(reg.size());
        for (Modello.Serratura s : reg) dentro.add(Modello.copia(s));
        return new Regione(dentro);
    }

    /** Foto dei modelli non vuoti. */
    static Object fotoModelli(Map<UUID, List<String>> mod) {
        // Owners whose template list is empty are left out, and an all-empty map gives null.
        Map<UUID, List<String>> dentro = new HashMap<>();
        for (var e : mod.entrySet()) if (!e.getValue().isEmpty())
            dentro.put(e.getKey(), new ArrayList<>(e.getValue()));
        return dentro.isEmpty() ? null : new Modelli(dentro);
    }

    /** Il testo YAML di un'istantanea. */
    static String testoDi(Object o) {
        // The snapshot is told apart by its record type; any object that is neither Modelli nor
        // Suo is handled as a Regione.
        if (o instanceof Modelli m) return Modello.testoModelli(m.mappa());
        if (o instanceof Suo s) {
            YamlConfiguration y = new YamlConfiguration();
            Modello.scriviSerrature(y, s.dentro());
            // The template goes under "modelli.<uuid>" next to the locks, in the same file that
            // the constructor reads with caricaModelli.
            if (!s.modello().isEmpty()) y.set("modelli." + s.chi(), s.modello());
            return y.saveToString();
        }
        return Modello.testoSerrature(((Regione) o).dentro());
    }

    /**
     * Immutable holders for snapshot data, so the archive can turn them into text later without
     * reading the live lists.
     */
    private record Regione(List<Modello.Serratura> dentro) {}
    private record Suo(UUID chi, List<Modello.Serratura> dentro, List<String> modello) {}
    private record Modelli(Map<UUID, List<String>> mappa) {}

    /** Le posizioni indicizzate di ogni serratura, per toglierla dall'indice. */
    private final Map<Modello.Serratura, Set<Long>> posizioni = new java.util.IdentityHashMap<>();

    // ---------- indice blocco → serrature ----------

    private void indicizza(Modello.Serratura s) {
        // Each lock is also listed under its owner key, which istantanea reads to build that
        // owner's snapshot.
        List<Modello.Serratura> gruppo = perProprietario.computeIfAbsent(chiave(s), k -> new ArrayList<>());
        if (!gruppo.contains(s)) gruppo.add(s);
        Map<Long, List<Modello.Serratura>> mappa =
                indice.computeIfAbsent(s.mondo, k -> new HashMap<>());
        // The keys written here are recorded per lock (by identity) so togliDallIndice can undo
        // exactly these entries even after blocchi or appoggi change.
        Set<Long> pos = posizioni.computeIfAbsent(s, k -> new HashSet<>());
        // A lock is indexed at its locked blocks, its supports and its sign, so a lookup on any of
        // them finds it.
        List<int[]> posti = new ArrayList<>(s.blocchi);
        posti.addAll(s.appoggi);
        posti.add(new int[]{s.sx, s.sy, s.sz});
        for (int[] p : posti) {
            long chiave = Protezione.chiave(p[0], p[1], p[2]);
            pos.add(chiave);
            List<Modello.Serratura> lista = mappa.computeIfAbsent(chiave, k -> new ArrayList<>());
            // The contains test keeps a lock from appearing twice when two of its positions share
            // a key, or when it is indexed again.
            if (!lista.contains(s)) lista.add(s);
        }
    }

    private void togliDallIndice(Modello.Serratura s) {
        List<Modello.Serratura> gruppo = perProprietario.get(chiave(s));
        if (gruppo != null) {
            // The owner group is dropped once empty, so istantanea finds no group for that key.
            gruppo.remove(s);
            if (gruppo.isEmpty()) perProprietario.remove(chiave(s));
        }
        // Removing the recorded set also means a second call for the same lock finds nothing and
        // changes nothing in the world index.
        Set<Long> pos = posizioni.remove(s);
        Map<Long, List<Modello.Serratura>> mappa = indice.get(s.mondo);
        if (mappa == null || pos == null) return;
        for (long chiave : pos) {
            List<Modello.Serratura> lista = mappa.get(chiave);
            if (lista == null) continue;
            lista.remove(s);
            // Empty lists are removed, so an entry in the index always means at least one lock
            // touches that position.
            if (lista.isEmpty()) mappa.remove(chiave);
        }
    }

    /** Serrature che toccano il blocco dato (blocchi, appoggi o cartello).
     *  Quelle il cui cartello, in un chunk caricato, non c'e' piu' si tolgono. */
    List<Modello.Serratura> di(Block b) {
        // World maps are keyed by world name, the same string stored in s.mondo.
        Map<Long, List<Modello.Serratura>> mappa =
                indice.get(b.getWorld().getName());
        List<Modello.Serratura> gruppo = mappa == null ? null
                : mappa.get(Protezione.chiave(b.getX(), b.getY(), b.getZ()));
        if (gruppo == null || gruppo.isEmpty()) return List.of();
        List<Modello.Serratura> risultato = new ArrayList<>();
        // Copia: rimuovi() modifica la lista viva durante il giro.
        for (Modello.Serratura s : new ArrayList<>(gruppo)) {
            World mondo = b.getWorld();
            // The sign check runs only when the sign's chunk (coordinates >> 4) is loaded; in an
            // unloaded chunk the lock is kept as it is.
            if (mondo.isChunkLoaded(s.sx >> 4, s.sz >> 4)) {
                if (!Tag.ALL_SIGNS.isTagged(mondo.getBlockAt(s.sx, s.sy, s.sz).getType())) {
                    // A missing sign removes the lock without breaking anything, and the lock is
                    // left out of the result.
                    rimuovi(s, false);
                    continue;
                }
            }
            risultato.add(s);
        }
        return risultato;
    }

    /** La serratura che chiude proprio quel blocco, se c'e'. */
    Modello.Serratura chiusa(Block b) {
        Map<Long, List<Modello.Serratura>> mappa =
                indice.get(b.getWorld().getName());
        // A quick check for any indexed lock at this position before the type checks and before
        // the walk in di.
        if (mappa == null || !mappa.containsKey(Protezione.chiave(b.getX(), b.getY(), b.getZ())))
            return null;
        // BARRIER is allowed so that a placed backpack, which sits on a barrier, can be locked.
        if (!plugin.chiudibile(b.getType()) && b.getType() != Material.BARRIER) return null;
        for (Modello.Serratura s : di(b)) {
            // Only locked blocks count here: a lock that merely has its sign or a support at this
            // block is not returned.
            if (contiene(s.blocchi, b)) return s;
        }
        return null;
    }

    private static boolean contiene(List<int[]> lista, Block b) {
        for (int[] p : lista) if (p[0] == b.getX() && p[1] == b.getY() && p[2] == b.getZ()) return true;
        return false;
    }

    private static boolean eCartello(Modello.Serratura s, Block b) {
        return s.sx == b.getX() && s.sy == b.getY() && s.sz == b.getZ();
    }

    private static int[] pos(Block b) { return new int[]{b.getX(), b.getY(), b.getZ()}; }

    /** Toglie una serratura e, se chiesto, rompe il suo cartello. */
    void rimuovi(Modello.Serratura s, boolean rompiCartello) {
        // Removed from the list, the index and the owner-warning timers before the world is
        // touched.
        tutte.remove(s);
        togliDallIndice(s);
        tentativi.remove(s);

        World mondo = Bukkit.getWorld(s.mondo);
        if (rompiCartello && mondo != null) {
            Block cartello = mondo.getBlockAt(s.sx, s.sy, s.sz);
            // Only an actual sign is broken, so a block that has since replaced the sign stays in
            // place.
            if (Tag.ALL_SIGNS.isTagged(cartello.getType())) cartello.breakNaturally();
        }
        // Marked last, so the owner's snapshot no longer contains this lock.
        segna(s);
    }

    /** Chi lascia una fazione perde le sue serrature dentro la casa di quella fazione. */
    void togliDiChiEsce(Modello.Fazione f, UUID chi) {
        // Walks a copy because rimuovi changes tutte during the loop.
        for (Modello.Serratura s : new ArrayList<>(tutte)) {
            if (!s.proprietario.equals(chi)) continue;
            World mondo = Bukkit.getWorld(s.mondo);
            // Only the leaver's locks whose sign column falls in the faction's own home are
            // removed, and each one has its sign broken.
            if (mondo != null && plugin.fazioni.casaDi(mondo, s.sx, s.sz) == f)
                rimuovi(s, true);
        }
    }

    /** Via tutte le serrature del proprietario e le sue voci dalle fiducie altrui.
     *  I cartelli nei chunk caricati si rompono; gli altri finiscono in `orfani`. */
    int pulisci(UUID chi, List<String> orfani) {
        int tolti = 0;
        // Trust entries beginning with "g:<uuid>:" of the removed player are the ones stripped
        // from other players' locks and templates.
        String fiducia = "g:" + chi + ":";
        for (Modello.Serratura s : new ArrayList<>(tutte)) {
            if (s.proprietario.equals(chi)) {
                // The removal steps of rimuovi are repeated here, but the sign is handled
                // differently depending on whether its chunk is loaded.
                tolti++;
                tutte.remove(s);
                togliDallIndice(s);
                tentativi.remove(s);
                segna(s);
                World mondo = Bukkit.getWorld(s.mondo);
                // In a loaded chunk Pulizia.rompi clears the sign; otherwise its "world:x:y:z"
                // goes to orfani for the caller to handle later.
                if (mondo != null && mondo.isChunkLoaded(s.sx >> 4, s.sz >> 4))
                    Pulizia.rompi(mondo.getBlockAt(s.sx, s.sy, s.sz));
                else
                    orfani.add(s.mondo + ":" + s.sx + ":" + s.sy + ":" + s.sz);
            } else if (s.fiducia.removeIf(v -> v.startsWith(fiducia)))
                segna(s);
        }
        // Removing the player's own template still marks their key, so the archive rewrites or
        // drops it.
        if (modelli.remove(chi) != null) segnaModelli(chi);
        for (var e : modelli.entrySet())
            if (e.getValue().removeIf(v -> v.startsWith(fiducia)))
                segnaModelli(e.getKey());
        // Counts only the player's own locks, not the trust entries removed from others.
        return tolti;
    }

    int quante(UUID proprietario) {
        int n = 0;
        // Walks every lock; this is the count compared with serratureMassime when a sign is
        // placed.
        for (Modello.Serratura s : tutte) if (s.proprietario.equals(proprietario)) n++;
        return n;
    }

    /** Puo aprire? Op, proprietario o fidato. */
    boolean puoAprire(Player p, Modello.Serratura s) {
        // Ops and the owner always pass; everyone else depends on the trust rules.
        if (plugin.op(p) || p.getUniqueId().equals(s.proprietario)) return true;
        return fidato(p.getUniqueId(), s);
    }

    /** Fiducia: il CONIUGE del proprietario, poi singoli, culto, grado, fazione. */
    boolean fidato(UUID chi, Modello.Serratura s) {
        // The owner's spouse, read from the owner's cult membership, is trusted whatever the
        // lock's trust list says.
        Modello.Divinita cultoP = plugin.cultoDi(s.proprietario);
        Modello.Membro pm = cultoP == null ? null : cultoP.membro(s.proprietario);
        if (pm != null && chi.equals(pm.coniuge)) return true;
        Modello.Divinita cultoChi = plugin.cultoDi(chi);
        Modello.Membro cm = cultoChi == null ? null : cultoChi.membro(chi);
        // The caller's cult name, rank and faction are resolved here and passed to Regole.fidato,
        // which matches them against the lock's entries.
        return Regole.fidato(s.fiducia, chi,
                cultoChi == null ? null : cultoChi.nome,
                cm == null ? null : cm.grado,
                plugin.fazioni.nomeDi(chi));
    }

    /** Puo gestire (rompere, cambiare fiducia)? Op, proprietario, leader della
     *  casa di fazione, fondatore o PAPA del culto nella cui area sta la serratura. */
    boolean puoGestire(Player p, Modello.Serratura s) {
        // Beyond op and owner, authority depends on where the first locked block sits.
        if (plugin.op(p) || p.getUniqueId().equals(s.proprietario)) return true;
        World mondo = Bukkit.getWorld(s.mondo);
        if (mondo == null) return false;
        // Assumes blocchi is not empty; potatura removes any lock whose blocks are all gone.
        int[] primo = s.blocchi.get(0);
        Block b = mondo.getBlockAt(primo[0], primo[1], primo[2]);
        Modello.Fazione casa = plugin.fazioni.casaDi(b);
        // The leader of the faction whose home holds the first block may manage the lock.
        if (casa != null && p.getUniqueId().equals(casa.leader)) return true;
        Modello.Divinita area = plugin.protezione.areaDi(mondo, primo[0], primo[2]);
        if (area == null) return false;
        Modello.Membro me = area.membro(p.getUniqueId());
        // In a cult area, the cult's founder or any member of PAPA rank may manage the lock.
        return area.eFondatore(p.getUniqueId())
                || (me != null && me.grado == Modello.Grado.PAPA);
    }

    // ---------- avvisi ----------

    private void negato(Player chi, Modello.Serratura s, Block b) {
        // A denied player is told at most once every 2000 ms, so repeated clicks do not flood the
        // chat.
        long ora = System.currentTimeMillis();
        Long ultimo = avvisati.get(chi.getUniqueId());
        if (ultimo == null || ora - ultimo >= 2000) {
            avvisati.put(chi.getUniqueId(), ora);
            plugin.erroreT(chi, "lock.denied", "owner", s.nome);
        }

        // Il padrone online sa chi ha provato e dove, al massimo una volta al minuto.
        Player padrone = Bukkit.getPlayer(s.proprietario);
        Long tentato = tentativi.get(s);
        // The online owner is warned once per lock per 60000 ms, and never about their own
        // attempts.
        if (padrone != null && padrone != chi
                && (tentato == null || ora - tentato >= 60_000L)) {
            tentativi.put(s, ora);
            plugin.msgT(padrone, "lock.tried",
                    "player", chi.getName(), "type", Regole.nomeTipo(padrone, s.tipo),
                    "x", b.getX(), "y", b.getY(), "z", b.getZ());
        }
    }

    @org.bukkit.event.EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent e) {
        // Removes the warning timestamp so the per-player map does not keep entries for players
        // who left.
        avvisati.remove(e.getPlayer().getUniqueId());
    }

    // ---------- topologia ----------

    /** Il sostegno di un cartello: a muro, il blocco dietro; in piedi, il
     *  blocco sotto. Gli altri (appesi) non hanno sostegno. */
    static Block appoggio(Block b) {
        Material m = b.getType();
        // For a wall sign, the support is the block behind it, opposite the direction the sign
        // faces.
        if (Tag.WALL_SIGNS.isTagged(m) && b.getBlockData() instanceof org.bukkit.block.data.Directional d)
            return b.getRelative(d.getFacing().getOppositeFace());
        if (Tag.STANDING_SIGNS.isTagged(m)) return b.getRelative(BlockFace.DOWN);
        // Hanging signs and any other block have no support; onCartello rejects a [KEY] sign
        // without one.
        return null;
    }

    private static boolean passaggio(Material m) {
        // Doors, trapdoors and fence gates are the blocks bersaglio looks for next to a sign.
        return Tag.DOORS.isTagged(m) || Tag.TRAPDOORS.isTagged(m) || Tag.FENCE_GATES.isTagged(m);
    }

    /** L'anta gemella di una porta doppia: a fianco, stessa direzione,
     *  cardine opposto, meta' inferiore. */
    private static Block compagna(Block basso) {
        if (!(basso.getBlockData() instanceof org.bukkit.block.data.type.Door d)) return null;

        // The facing is turned one step clockwise: NORTH gives EAST, EAST gives SOUTH, SOUTH gives
        // WEST, and anything else gives NORTH.
        BlockFace f = d.getFacing();
        // The twin stands on the side away from the hinge: clockwise of the facing for a left hinge.
        BlockFace destra = f == BlockFace.NORTH ? BlockFace.EAST : f == BlockFace.EAST ? BlockFace.SOUTH
                : f == BlockFace.SOUTH ? BlockFace.WEST : BlockFace.NORTH;
        // Example: a door facing NORTH with a LEFT hinge looks for its twin to the EAST; with a
        // RIGHT hinge it looks WEST.
        Block a = basso.getRelative(d.getHinge() == org.bukkit.block.data.type.Door.Hinge.LEFT ? destra : destra.getOppositeFace());
        if (!(a.getBlockData() instanceof org.bukkit.block.data.type.Door b)) return null;
        // A neighbour counts as the twin only if it is a bottom half with the same facing and the
        // other hinge.
        if (b.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM
                && b.getFacing() == f && b.getHinge() != d.getHinge()) return a;
        return null;
    }

    /** I blocchi di un'unita': le due meta' di una porta (piu' l'anta gemella),
     *  le due meta' di uno scrigno doppio, altrimenti il blocco stesso. */
    private static List<Block> unita(Block b) {
        List<Block> parti = new ArrayList<>();

        if (b.getBlockData() instanceof org.bukkit.block.data.type.Door d) {
            // Clicking either half gives the same unit, because the list always starts from the
            // bottom half.
            Block basso = d.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM
                ? b : b.getRelative(BlockFace.DOWN);
            parti.add(basso);
            // A single door gives two blocks, and a double door gives four: bottom and top of each
            // leaf.
            parti.add(basso.getRelative(BlockFace.UP));
            Block co = compagna(basso);
            if (co != null) {
                parti.add(co);
                parti.add(co.getRelative(BlockFace.UP));
            }
            return parti;
        }

        // Scrigno doppio: entrambe le meta'.
        if (b.getState(false) instanceof org.bukkit.block.Chest cassa
                && cassa.getInventory().getHolder(false) instanceof org.bukkit.block.DoubleChest doppia) {
            // getState(false) and getHolder(false) read the live block instead of a snapshot; a
            // chest that is not double falls through to the single block.
            for (var lati : new org.bukkit.inventory.InventoryHolder[] {doppia.getLeftSide(false), doppia.getRightSide(false)})
                if (lati instanceof org.bukkit.block.Chest mezza) parti.add(mezza.getBlock());
            if (!parti.isEmpty()) return parti;
        }

        // Any other block is its own unit.
        parti.add(b);
        return parti;
    }

    // ---------- zaino ----------
    //
    // Lo zaino posato e' un'entita' con il tag "zaino.posato" su un blocco di
    // barriera; il proprietario sta nel suo PersistentDataContainer.

    static boolean zainoPosato(Block b) { return modelloZaino(b) != null; }

    /** Se sulla barriera chiusa c'e' lo zaino di un altro, la serratura non
     *  vale piu': si toglie col suo cartello. */
    private boolean zainoPassato(Modello.Serratura s, Block sopra) {
        // Only a barrier can carry a placed backpack, so other blocks leave the lock alone.
        if (sopra.getType() != Material.BARRIER) return false;
        String prop = padroneZaino(sopra);
        // A lock on a backpack now owned by someone else is removed together with its sign, and
        // callers then skip it.
        if (prop != null && !prop.equals(s.proprietario.toString())) {
            rimuovi(s, true);
            return true;
        }
        return false;
    }

    private static org.bukkit.entity.Entity modelloZaino(Block b) {
        // The entity search runs only on barriers.
        if (b.getType() != Material.BARRIER) return null;
        for (org.bukkit.entity.Entity e : b.getWorld().getNearbyEntities(
                org.bukkit.util.BoundingBox.of(b).expand(0.05))) {
            if (e.getScoreboardTags().contains("zaino.posato")) {
                org.bukkit.Location l = e.getLocation();
                if (l.getBlockX() == b.getX() && l.getBlockY() == b.getY()
                        && l.getBlockZ() == b.getZ()) return e;
            }
        }
        return null;
    }

    /** Proprietario dello zaino posato, se c'e. */
    private static String padroneZaino(Block b) {
        org.bukkit.entity.Entity e = modelloZaino(b);
        // The owner is read as a string from the "zaino:owner" key, and is null when the entity
        // has none.
        return e == null ? null : e.getPersistentDataContainer().get(
                org.bukkit.NamespacedKey.fromString("zaino:owner"),
                org.bukkit.persistence.PersistentDataType.STRING);
    }

    // ---------- cartello ----------

    /** Il blocco da chiudere: il sostegno se chiudibile (o uno zaino), altrimenti
     *  l'unica porta accanto al cartello o al sostegno. Nessuna o piu' d'una:
     *  null, col motivo in motivo[0]. */
    private Block bersaglio(Block cartello, Block sostegno, String[] motivo) {
        // A support that can itself be locked, or that carries a backpack, is chosen directly
        // without looking for doors.
        if (plugin.chiudibile(sostegno.getType()) || zainoPosato(sostegno)) return sostegno;

        // Ogni unita' (porta doppia compresa) si conta una volta sola.
        java.util.Set<Long> scelte = new java.util.HashSet<>();
        // Example: a sign between the two leaves of a double door finds both leaves, but the
        // second leaf's key is already in scelte, so quante stays 1.
        Block scelta = null;
        int quante = 0;
        for (Block da : new Block[] {cartello, sostegno})
            for (BlockFace f : SEI) {
                Block porta = da.getRelative(f);
                // A door, trapdoor or gate counts only if the plugin also treats its type as
                // lockable.
                if (!passaggio(porta.getType()) || !plugin.chiudibile(porta.getType())) continue;
                long k = Protezione.chiave(porta.getX(), porta.getY(), porta.getZ());
                if (scelte.contains(k)) continue;
                // Every block of the unit is recorded, so reaching the same door from the sign and
                // from the support counts it once.
                for (Block u : unita(porta)) scelte.add(Protezione.chiave(u.getX(), u.getY(), u.getZ()));
                scelta = porta;
                quante++;
            }
        // Exactly one unit is accepted; none gives lock.sign-where and two or more give
        // lock.sign-many-doors.
        if (quante == 1) return scelta;
        motivo[0] = quante == 0 ? "lock.sign-where" : "lock.sign-many-doors";
        return null;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCartello(SignChangeEvent e) {
        // Only the front side is considered, and only when its first line normalises to "[KEY]".
        if (e.getSide() != Side.FRONT || !"[KEY]".equals(Regole.normalizzaRiga(e.getLine(0)))) return;

        Block cartello = e.getBlock(); // il cartello è già lì
        Block sostegno = appoggio(cartello);
        // motivo[0] holds the refusal message key and motivo[1] the name passed with it; it starts
        // empty so messages without a name still get a value.
        String[] motivo = {null, ""};
        Block dove = null;

        // The checks run in order and stop at the first one that fails, so a sign in the limbo
        // world is refused before its support is even looked at.
        if (Dio.mondoLimbo(cartello.getWorld())) motivo[0] = "main.limbo-sign";
        else if (sostegno == null) motivo[0] = "lock.sign-hanging";
        else dove = bersaglio(cartello, sostegno, motivo);

        // Lo zaino di un altro non si chiude.
        if (motivo[0] == null && dove != null && zainoPosato(dove)) {
            // Ops may lock any backpack; others only their own, as read from the entity's owner
            // key.
            if (!plugin.op(e.getPlayer())) {
                String prop = padroneZaino(dove);
                if (!e.getPlayer().getUniqueId().toString().equals(prop))
                    motivo[0] = "lock.backpack-not-yours";
            }
        }

        // Blocchi gia' chiusi o riservati: casse d'altare, focolari,
        // casse di missione e casse dei morti.
        List<Block> pezzi = dove == null || motivo[0] != null ? List.of() : unita(dove);
        // Each block of the unit is checked; a refusal found on one block stops the loop at the
        // next block.
        for (Block una : pezzi) {
            if (motivo[0] != null) break;
            Modello.Serratura altra = chiusa(una);
            if (altra != null) {
                motivo[0] = "lock.already-locked";
                // Besides the message key, the name of the existing lock's owner is kept for the
                // message.
                motivo[1] = altra.nome;
            }
            if (plugin.protezione.altareQui(una,
                    d -> Altari.eCassa(d.altare, una) || Altari.eCassa(d.attesa, una)) != null)
                motivo[0] = "lock.altar-chest";
            if (plugin.fazioni.focolareDi(una) != null)
                motivo[0] = "lock.hearth";
            if (plugin.missioni.cassaDelDio(una))
                motivo[0] = "lock.mission-chest";
            if (Epurazioni.cassaMorte(una))
                motivo[0] = "lock.death-chest";
        }

        // Terra sacra e case di fazione: i blocchi, il sostegno, il cartello e
        // il blocco sotto ogni porta devono essere dove il giocatore puo' chiudere.
        if (motivo[0] == null && dove != null) {
            // The land check covers the unit, the support, the sign and the block under each
            // bottom door half, the same positions the lock will be indexed at.
            List<Block> blocchi = new ArrayList<>(pezzi);
            blocchi.add(sostegno);
            blocchi.add(cartello);
            for (Block u : pezzi)
                if (u.getBlockData() instanceof org.bukkit.block.data.type.Door pd
                        && pd.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM)
                    blocchi.add(u.getRelative(BlockFace.DOWN));
            for (Block b : blocchi) {
                Modello.Divinita re = plugin.protezione.areaDi(b);
                // Un culto in crociata blocca chiunque non ne sia membro.
                boolean crociata = re != null && !plugin.op(e.getPlayer())
                        && !re.membri.containsKey(e.getPlayer().getUniqueId())
                        && plugin.crociate.inCrociata(re);
                // Refused when a crusade shuts non-members out, or when the player's category in
                // that area ranks below PIENO.
                if (re != null && (crociata || plugin.protezione.categoria(
                        e.getPlayer(), re).ordinal() < Protezione.Categoria.PIENO.ordinal())) {
                    motivo[0] = "lock.sacred-land";
                    motivo[1] = re.nome;
                    break;
                }
                Modello.Fazione casa = plugin.fazioni.casaDi(b);
                // A faction home accepts members and authorised players; ops bypass this check.
                if (casa != null && !plugin.op(e.getPlayer())
                        && !casa.membri.containsKey(e.getPlayer().getUniqueId())
                        && !plugin.fazioni.autorizzato(e.getPlayer().getUniqueId(), casa)) {
                    motivo[0] = "lock.faction-home";
                    motivo[1] = casa.nome;
                    break;
                }
            }
        }

        // The cap applies only to non-ops: with serratureMassime 10 and ten locks already, the
        // eleventh sign is refused.
        if (motivo[0] == null && dove != null && !plugin.op(e.getPlayer())
                && quante(e.getPlayer().getUniqueId()) >= plugin.serratureMassime) {
            motivo[0] = "lock.max";
            motivo[1] = String.valueOf(plugin.serratureMassime);
        }

        if (motivo[0] != null) {
            // A refused sign has all four lines blanked, so no [KEY] text stays behind.
            for (int i = 0; i < 4; i++) e.setLine(i, "");
            plugin.erroreT(e.getPlayer(), motivo[0], "name", motivo[1]);
            return;
        }

        Modello.Serratura s = new Modello.Serratura();
        s.mondo = cartello.getWorld().getName();
        // The lock is anchored at the sign's coordinates, which eCartello and the load-time dedup
        // compare against.
        s.sx = cartello.getX(); s.sy = cartello.getY(); s.sz = cartello.getZ();
        for (Block b : pezzi) {
            s.blocchi.add(pos(b));
            // The block under each bottom door half is kept as a support, so breaking what the
            // door stands on also reaches this lock.
            if (b.getBlockData() instanceof org.bukkit.block.data.type.Door pd
                    && pd.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM)
                s.appoggi.add(pos(b.getRelative(BlockFace.DOWN)));
        }
        // Il sostegno entra fra gli appoggi, se non e' gia' uno dei blocchi chiusi.
        if (!contiene(s.blocchi, sostegno)) s.appoggi.add(pos(sostegno));
        s.tipo = Regole.nomeBlocco(dove.getType().name());
        s.proprietario = e.getPlayer().getUniqueId();
        s.nome = e.getPlayer().getName();
        // The owner's template entries are applied one by one through the same trust rule as the
        // trust command.
        for (String v : modelli.getOrDefault(e.getPlayer().getUniqueId(), List.of()))
            Regole.cambiaFiducia(s.fiducia, v, true);
        tutte.add(s);
        // Indexed before segna, so the snapshot taken for the owner includes the new lock.
        indicizza(s);

        // The lines are rewritten here so the finished sign shows the owner's name and the plugin
        // text instead of what was typed.
        e.setLine(0, Dio.colore("&6[KEY]"));
        e.setLine(1, Dio.colore("&f" + e.getPlayer().getName()));
        e.setLine(2, Dio.colore(Lang.t(e.getPlayer(), "lock.sign-line")));
        e.setLine(3, "");

        Altari.incera(plugin, cartello);

        // Ops get an empty count text, since the cap does not apply to them.
        plugin.msgT(e.getPlayer(), "lock.locked",
                "type", Regole.nomeTipo(e.getPlayer(), s.tipo),
                "count", plugin.op(e.getPlayer()) ? ""
                        : Lang.t(e.getPlayer(), "lock.locked-count",
                                "n", quante(e.getPlayer().getUniqueId()), "max", plugin.serratureMassime));
        segna(s);
    }

    // ---------- interazioni ----------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInterazione(PlayerInteractEvent e) {
        // Only right-clicks on a block are handled; a left-click or a click in the air passes
        // through.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        Modello.Serratura s = chiusa(b);
        // Unlocked blocks are ignored, and so are locks just removed because the backpack on the
        // barrier changed owner.
        if (s == null || zainoPassato(s, b)) return;

        Player p = e.getPlayer();
        // Priority LOWEST sets the block-use denial before later listeners see the event.
        if (!puoAprire(p, s)) {
            // Only block use is denied, so the item in hand can still be used.
            e.setUseInteractedBlock(Event.Result.DENY);
            negato(p, s, b);
            return;
        }

        // Porte e botole di ferro chiuse a chiave si aprono a mano per chi puo'.
        Material m = b.getType();
        // Only the main hand toggles, so one click does not toggle twice; sneaking leaves the
        // normal behaviour.
        if (e.getHand() != EquipmentSlot.HAND || p.isSneaking()) return;

        if (!((m == Material.IRON_DOOR || m == Material.IRON_TRAPDOOR)
                && b.getBlockData() instanceof Openable o)) return;

        // The event is cancelled because the door or trapdoor is opened here and then updated in
        // the world.
        e.setCancelled(true);
        o.setOpen(!o.isOpen());
        b.setBlockData(o, true);
        Sound suono;
        if (m == Material.IRON_DOOR)
            suono = o.isOpen() ? Sound.BLOCK_IRON_DOOR_OPEN : Sound.BLOCK_IRON_DOOR_CLOSE;
        else
            suono = o.isOpen() ? Sound.BLOCK_IRON_TRAPDOOR_OPEN : Sound.BLOCK_IRON_TRAPDOOR_CLOSE;
        // The sound plays at the block centre, offset by half a block on each axis.
        b.getWorld().playSound(b.getLocation().add(.5, .5, .5), suono, 1f, 1f);
    }

    /** Clic sul cartello: apre il contenitore (o lo zaino) che chiude, passando
     *  per un'interazione col blocco cosi' che valgano le stesse regole. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCartelloKey(PlayerInteractEvent e) {
        // Only main-hand right-clicks on a sign, without sneaking, are handled.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        if (e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        Player p = e.getPlayer();
        if (p.isSneaking() || !Tag.ALL_SIGNS.isTagged(b.getType())) return;

        for (Modello.Serratura s : di(b)) {
            // Only the lock whose own sign was clicked counts, not a lock that merely uses this
            // sign's block as a support.
            if (!eCartello(s, b)) continue;
            World mondo = b.getWorld();

            for (int[] p2 : s.blocchi) {
                Block contenitore = mondo.getBlockAt(p2[0], p2[1], p2[2]);
                boolean eContenitore = contenitore.getState(false) instanceof org.bukkit.block.Container;
                // Blocks that are neither containers nor placed backpacks, such as doors, are
                // skipped.
                if (!eContenitore && !zainoPosato(contenitore)) continue;
                e.setCancelled(true);

                PlayerInteractEvent finto = new PlayerInteractEvent(p,
                        Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(), contenitore, BlockFace.UP, EquipmentSlot.HAND);
                // The synthetic click goes through every listener, onInterazione included, so the
                // same owner and trust rules decide.
                Bukkit.getPluginManager().callEvent(finto);
                // The inventory opens only for a real container that was not denied; for a
                // backpack the synthetic click is the only action taken.
                if (eContenitore && finto.useInteractedBlock() != Event.Result.DENY
                        && contenitore.getState(false) instanceof org.bukkit.block.Container c)
                    p.openInventory(c.getInventory());
                // Stops after the first container or backpack of the lock, so a double chest opens
                // once.
                return;
            }
        }
    }

    // ---------- protezioni ----------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onRottura(BlockBreakEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlock();

        // Every lock touching the block is checked, whether through its blocks, its supports or
        // its sign.
        for (Modello.Serratura s : di(b)) {
            if (zainoPassato(s, b)) continue;
            // Anyone who may not manage the lock cannot break any of its positions.
            if (!puoGestire(p, s)) {
                e.setCancelled(true);
                negato(p, s, b);
                return;
            }

            // Con piu' blocchi chiusi, quello che regge il cartello non si rompe
            // prima del cartello.
            Block qui = b.getWorld().getBlockAt(s.sx, s.sy, s.sz);
            // Example: a sign fixed to one half of a double chest means that half cannot be broken
            // before the sign, except by an op.
            if (!plugin.op(p) && s.blocchi.size() > 1 && contiene(s.blocchi, b)
                    && b.equals(appoggio(qui))) {
                e.setCancelled(true);
                plugin.erroreT(p, "lock.sign-attached");
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRotto(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player chi = e.getPlayer();

        for (Modello.Serratura s : di(b)) {
            // Breaking the sign ends the lock, and both the breaker and an online owner who is
            // someone else are told.
            if (eCartello(s, b)) {
                rimuovi(s, false);
                plugin.msgT(chi, "lock.removed", "type", Regole.nomeTipo(chi, s.tipo), "owner", s.nome);
                Player p = Bukkit.getPlayer(s.proprietario);
                if (p != null && p != chi)
                    plugin.msgT(p, "lock.removed-owner", "player", chi.getName(),
                            "type", Regole.nomeTipo(p, s.tipo), "x", s.sx, "y", s.sy, "z", s.sz);
            } else {
                // Any other position is re-checked on the next tick, once the broken block has
                // left the world.
                Bukkit.getScheduler().runTask(plugin, () -> potatura(s));
            }
        }
    }

    /** Dopo una rottura: toglie i blocchi non piu' chiudibili e ricalcola gli
     *  appoggi. Senza blocchi o senza cartello, la serratura muore. */
    private void potatura(Modello.Serratura s) {
        World mondo = Bukkit.getWorld(s.mondo);

        // The lock may already be gone, for example when the sign went in the same tick.
        if (mondo == null || !tutte.contains(s)) return;

        // Taken out of the index before its lists change, so the recorded positions still match.
        togliDallIndice(s);
        s.blocchi.removeIf(p -> {
            Block x = mondo.getBlockAt(p[0], p[1], p[2]);
            // A block stays only if it is still lockable or still carries a backpack.
            return !plugin.chiudibile(x.getType()) && !zainoPosato(x);
        });

        Block cart = mondo.getBlockAt(s.sx, s.sy, s.sz);
        Block app = Tag.ALL_SIGNS.isTagged(cart.getType()) ? appoggio(cart) : null;
        // Without any locked block, or without a sign that has a support, the lock is removed and
        // its sign broken.
        if (s.blocchi.isEmpty() || app == null) {
            rimuovi(s, true);
        } else {
            // Supports are rebuilt from scratch: the ground under each remaining bottom door half,
            // plus the sign's support unless that support is a locked block.
            s.appoggi.clear();
            for (int[] p : s.blocchi) {
                Block b = mondo.getBlockAt(p[0], p[1], p[2]);
                if (b.getBlockData() instanceof org.bukkit.block.data.type.Door pd
                        && pd.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM)
                    s.appoggi.add(pos(b.getRelative(BlockFace.DOWN)));
            }
            if (!contiene(s.blocchi, app)) s.appoggi.add(pos(app));
            // Indexed again with the new positions and marked dirty for the archive.
            indicizza(s);
            segna(s);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneEntita(EntityExplodeEvent e) {
        // Blocks touching any lock, its signs and supports included, are taken out of the
        // explosion list, and the rest still explode.
        e.blockList().removeIf(b -> !di(b).isEmpty());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneBlocco(BlockExplodeEvent e) {
        // Same rule for explosions caused by blocks rather than entities.
        e.blockList().removeIf(b -> !di(b).isEmpty());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBruciatura(BlockBurnEvent e) {
        // Fire cannot burn a locked block, a support or a sign.
        if (!di(e.getBlock()).isEmpty()) e.setCancelled(true);
    }

    // ---------- pistoni ----------

    /** Niente pistoni che tocchino serrature, davanti a loro o lungo i blocchi mossi. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneSpinge(BlockPistonExtendEvent e) {
        // Extension and retraction share one check.
        if (pistoneTocca(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneTira(BlockPistonRetractEvent e) {
        if (pistoneTocca(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    private boolean pistoneTocca(Block pistone, List<Block> spinti, BlockFace dir) {
        // The block right in front of the piston is checked first.
        if (!di(pistone.getRelative(dir)).isEmpty()) return true;
        for (Block b : spinti) {
            // Il blocco mosso, quello davanti e quello dietro.
            if (!di(b).isEmpty() || !di(b.getRelative(dir)).isEmpty()
                    || !di(b.getRelative(dir.getOppositeFace())).isEmpty()) return true;
        }
        return false;
    }

    // ---------- meccanismi ----------

    /** Le entita' che non sono giocatori non cambiano i blocchi chiusi. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOW, ignoreCancelled = true)
    public void onMob(org.bukkit.event.entity.EntityChangeBlockEvent e) {
        // Players are skipped here; breaking and using blocks are handled by the other listeners.
        if (e.getEntity() instanceof Player) return;
        if (!di(e.getBlock()).isEmpty()) e.setCancelled(true);
    }

    /** Una porta chiusa a chiave ignora la redstone: la corrente segue lo stato attuale. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.NORMAL)
    @Ascolto.SenzaCronometro
    public void onRedstone(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        // Only lockable passages that can open (doors, trapdoors, gates) are considered.
        if (!plugin.chiudibile(b.getType()) || !passaggio(b.getType())
                || !(b.getBlockData() instanceof Openable o)) return;

        // The new current follows the open state, 15 when open and 0 when closed, so a circuit
        // changing cannot open or close a locked passage.
        if (chiusa(b) != null) e.setNewCurrent(o.isOpen() ? 15 : 0);
    }

    /** Un distributore chiuso a chiave non distribuisce. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOW, ignoreCancelled = true)
    public void onDistributoreChiuso(org.bukkit.event.block.BlockDispenseEvent e) {
        // Any dispenser or dropper that is itself locked is stopped.
        if (chiusa(e.getBlock()) != null) e.setCancelled(true);
    }

    /** Da un contenitore chiuso si travasa solo verso uno chiuso dallo stesso proprietario. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onTramoggia(org.bukkit.event.inventory.InventoryMoveItemEvent e) {
        Block da = blocco(e.getSource());
        Modello.Serratura daS = da == null ? null : chiusa(da);
        // Transfers out of unlocked blocks are not affected.
        if (daS == null) return;

        Block a = blocco(e.getDestination());
        Modello.Serratura aS = a == null ? null : chiusa(a);
        // Cancelled when the destination is unlocked or locked by a different owner.
        if (aS == null || !aS.proprietario.equals(daS.proprietario))
            e.setCancelled(true);
    }

    private static Block blocco(org.bukkit.inventory.Inventory inv) {
        org.bukkit.Location l = inv.getLocation();
        // Inventories with no location, or with no world, give null and are treated as unlocked.
        return l == null || l.getWorld() == null ? null : l.getBlock();
    }

    // ---------- scrigno gemello ----------

    /** Uno scrigno o una porta posati accanto a una serratura: il proprietario
     *  (o un op) la estende; agli altri lo scrigno accanto e' vietato. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent e) {
        Block posato = e.getBlockPlaced();
        Material m = posato.getType();
        // Only chests and doors can join a neighbour to form a larger unit.
        boolean scrigno = m == Material.CHEST || m == Material.TRAPPED_CHEST;
        if (!scrigno && !Tag.DOORS.isTagged(m)) return;

        Player p = e.getPlayer();
        for (BlockFace f : LATI) {
            Block vicino = posato.getRelative(f);
            // A chest pairs only with a neighbour of the same material; a door pairs with any
            // door.
            boolean compagno = scrigno ? vicino.getType() == m
                : Tag.DOORS.isTagged(vicino.getType());
            if (!compagno) continue;

            Modello.Serratura s = chiusa(vicino);
            if (s == null) continue;

            // For others, a chest beside the lock is refused; a door is still placed but does not
            // join the lock. Either way the scan stops there.
            if (!plugin.op(p) && !p.getUniqueId().equals(s.proprietario)) {
                if (scrigno) {
                    e.setCancelled(true);
                    plugin.erroreT(p, "lock.no-chest-beside", "owner", s.nome);
                }
                return;
            }

            // Extended a tick later, once the new block has joined the chest or door pair. The other
            // sides are still checked: another player's lock there refuses the chest.
            Bukkit.getScheduler().runTask(plugin, () -> allarga(s));
        }
    }

    private void allarga(Modello.Serratura s) {
        World mondo = Bukkit.getWorld(s.mondo);
        // Skipped if the world is unloaded or the lock was removed during the tick.
        if (mondo == null || !tutte.contains(s)) return;
        int[] p0 = s.blocchi.get(0);

        togliDallIndice(s);
        // The unit is recomputed from the first locked block, so the newly formed double chest or
        // door pair is included.
        for (Block b : unita(mondo.getBlockAt(p0[0], p0[1], p0[2]))) {
            // Only lockable blocks that are not already in the list are added; ground under new
            // bottom door halves becomes a support.
            if (!contiene(s.blocchi, b) && plugin.chiudibile(b.getType())) {
                s.blocchi.add(pos(b));
                if (b.getBlockData() instanceof org.bukkit.block.data.type.Door pd
                        && pd.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM)
                    s.appoggi.add(pos(b.getRelative(BlockFace.DOWN)));
            }
        }
        indicizza(s);
        segna(s);
    }

    // ---------- comandi ----------

    boolean comando(CommandSender sender, String[] args) {
        // Non-players get nothing here; the return is still true.
        Player p = plugin.giocatore(sender);
        if (p == null) return true;

        // An empty argument list, or a subcommand not listed, opens the guide book.
        switch (args.length == 0 ? "help" : Parole.it(args[0])) {
            case "info":     return info(p);
            case "fidati":   return fiducia(p, args, true);
            case "sfiducia": return fiducia(p, args, false);
            case "lista":
                p.openBook(Libro.serrature(plugin, p));
                return true;
            case "modello":  return modello(p, args);
            default:
                p.openBook(Libro.guidaSerrature(plugin, p));
                return true;
        }
    }

    /** La serratura del cartello o del blocco chiuso che il giocatore guarda. */
    private Modello.Serratura guardata(Player p) {
        // Only the block in the player's line of sight within five blocks counts.
        Block mirato = p.getTargetBlockExact(5);
        if (mirato == null) return null;

        for (Modello.Serratura s : di(mirato)) {
            // Matches a lock by its locked blocks or its sign, not by its supports.
            if (contiene(s.blocchi, mirato) || eCartello(s, mirato)) return s;
        }
        return null;
    }

    private boolean info(Player p) {
        Modello.Serratura s = guardata(p);
        if (s == null) {
            plugin.erroreT(p, "lock.look-at");
            return true;
        }

        // The position reported is the first locked block.
        int[] blocco = s.blocchi.get(0);
        plugin.msgT(p, "lock.info", "owner", s.nome, "type", Regole.nomeTipo(p, s.tipo),
                "x", blocco[0], "y", blocco[1], "z", blocco[2]);

        boolean puo = puoAprire(p, s);
        // The trust list is shown only to those who can open or manage the lock; everyone sees
        // whether they can open it.
        if ((puo || puoGestire(p, s))) {
            plugin.msg(p, s.fiducia.isEmpty()
                    ? Lang.t(p, "lock.trust-none") : Lang.t(p, "lock.trust-list", "list", elenco(s.fiducia)));
        }
        plugin.msgT(p, puo ? "lock.can-open" : "lock.cannot-open");
        return true;
    }

    private boolean fiducia(Player p, String[] args, boolean aggiungi) {
        if (args.length < 2) {
            plugin.erroreT(p, aggiungi ? "lock.usage-trust" : "lock.usage-untrust");
            return true;
        }
        // voce already tells the player what went wrong, so null just ends the command.
        String voce = voce(p, args[1]);
        if (voce == null) return true;

        // Terzo argomento "tutte": tutte le serrature del giocatore.
        boolean tutte = args.length >= 3 && "tutte".equals(Parole.voce(args[2]));

        // The local tutte hides the field of the same name, which is why the list of all locks is
        // read as this.tutte.
        List<Modello.Serratura> dove = new ArrayList<>();
        if (tutte) {
            for (Modello.Serratura s : this.tutte)
                if (s.proprietario.equals(p.getUniqueId())) dove.add(s);
            if (dove.isEmpty()) {
                plugin.erroreT(p, "lock.none");
                return true;
            }
        } else {
            Modello.Serratura s = guardata(p);
            if (s == null) {
                plugin.erroreT(p, "lock.look-at-or-all");
                return true;
            }
            // A single lock needs management rights; "all" covers only the player's own locks, so
            // no check is needed there.
            if (!puoGestire(p, s)) {
                plugin.erroreT(p, "lock.not-yours", "owner", s.nome);
                return true;
            }
            dove.add(s);
        }

        int cambiate = 0;
        for (Modello.Serratura s : dove) {
            // Every target is marked dirty, but only locks whose list changed are counted.
            if (Regole.cambiaFiducia(s.fiducia, voce, aggiungi)) cambiate++;
            segna(s);
        }

        String chi = descrivi(voce);
        // For "all", the message reports changed locks against the total; for one lock, an
        // unchanged list gets its own message.
        if (tutte) {
            plugin.msgT(p, aggiungi ? "lock.trust-all" : "lock.untrust-all",
                    "who", chi, "n", cambiate, "total", dove.size());
        } else if (cambiate == 0) {
            plugin.msgT(p, aggiungi ? "lock.trust-already" : "lock.untrust-already", "who", chi);
        } else {
            plugin.msgT(p, aggiungi ? "lock.trust-one" : "lock.untrust-one", "who", chi);
        }
        return true;
    }

    private boolean modello(Player p, String[] args) {
        // Viewing the template also creates an empty list for the player, and fotoModelli leaves
        // empty lists out of the save.
        List<String> lista = modelli.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>());

        if (args.length < 3) {
            // Two arguments show a usage error and then the current list; fewer show only the
            // list.
            if (args.length == 2) plugin.erroreT(p, "lock.usage-template");
            plugin.msg(p, lista.isEmpty() ? Lang.t(p, "lock.template-empty")
                    : Lang.t(p, "lock.template-list", "list", elenco(lista)));
            return true;
        }

        String sotto = Parole.it(args[1]);
        boolean aggiungi = sotto.equals("fidati");
        if (!aggiungi && !sotto.equals("sfiducia")) {
            plugin.erroreT(p, "lock.usage-template");
            return true;
        }

        String voce = voce(p, args[2]);
        if (voce == null) return true;

        // The template is saved even when the entry was already present or already absent.
        Regole.cambiaFiducia(lista, voce, aggiungi);
        segnaModelli(p.getUniqueId());
        plugin.msgT(p, "lock.template-set", "list",
                lista.isEmpty() ? Lang.t(p, "lock.template-empty-word") : elenco(lista));
        return true;
    }

    /** Risolve un argomento (nome di giocatore o scope:valore) nella voce di
     *  fiducia; se non esiste, avvisa il giocatore e torna null. */
    private String voce(Player p, String arg) {
        int due = arg.indexOf(':');
        // A scope is read only when the colon is not the first character; ":x" falls through to
        // the player lookup with the colon still in the name.
        String scope = due > 0 ? Parole.voce(arg.substring(0, due)) : null;
        String cosa  = due > 0 ? arg.substring(due + 1) : "";

        if ("culto".equals(scope)) {
            Modello.Divinita culto = plugin.dio(cosa);
            if (culto == null) {
                plugin.erroreT(p, "lock.no-god", "name", cosa);
                return null;
            }
            return Regole.vocePerCulto(culto.nome);
        }

        if ("fazione".equals(scope)) {
            Modello.Fazione f = plugin.fazioni.fazione(cosa);
            if (f == null) {
                plugin.erroreT(p, "lock.no-faction", "name", cosa);
                return null;
            }
            return Regole.vocePerFazione(f.nome);
        }

        if ("grado".equals(scope)) {
            Modello.Grado g = Modello.Grado.daNome(cosa);
            if (g == null) {
                List<String> nomi = new ArrayList<>();
                for (Modello.Grado x : Modello.Grado.values()) nomi.add(x.testo(p));
                plugin.erroreT(p, "lock.ranks", "list", String.join(", ", nomi));
                return null;
            }
            // A rank entry is tied to the caller's own cult, so a player without a cult cannot add
            // one.
            Modello.Divinita culto = plugin.cultoDi(p.getUniqueId());
            if (culto == null) {
                plugin.erroreT(p, "lock.rank-no-cult");
                return null;
            }
            return Regole.vocePerGrado(culto.nome, g);
        }

        // An exact online name is tried first, then a player known to the server cache; a cached
        // player without a name counts as never joined.
        Player online = Bukkit.getPlayerExact(arg);
        if (online != null) return Regole.vocePerGiocatore(online.getUniqueId(), online.getName());

        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(arg);
        if (off != null && off.getName() != null)
            return Regole.vocePerGiocatore(off.getUniqueId(), off.getName());

        plugin.erroreT(p, "lock.never-joined", "name", arg);
        return null;
    }

    /** Nome leggibile di una voce, annotato se la fazione o il culto non esistono piu'. */
    String descrivi(String voce) {
        String base = Regole.descriviVoce(voce);
        String nota = "";
        // The limit of 3 keeps any colons after the second field inside the last piece.
        String[] pezzi = voce.split(":", 3);
        // A faction entry is flagged when the faction no longer exists; any prefix other than
        // "fazione" or "g" is flagged when no god has the second field's name.
        if (pezzi[0].equals("fazione")) {
            if (pezzi.length >= 2 && plugin.fazioni.fazione(pezzi[1]) == null)
                nota = Lang.t(null, "lock.faction-gone");
        } else if (!pezzi[0].equals("g") && pezzi.length >= 2 && plugin.dio(pezzi[1]) == null)
            nota = Lang.t(null, "lock.god-gone");
        return base + nota;
    }

    String elenco(List<String> voci) {
        List<String> nomi = new ArrayList<>();
        // Entries are described one by one and joined with commas, in list order.
        for (String v : voci) nomi.add(descrivi(v));
        return String.join(", ", nomi);
    }

    // ---------- tab ----------

    List<String> completa(String alias, String[] args) {
        List<String> esito = new ArrayList<>();
        String minuscolo = alias.toLowerCase(Locale.ROOT);
        int indice = args.length - 1;

        // The "si" alias offers no completions.
        if (minuscolo.equals("si")) return esito;
        // The "sf" arguments are rewritten by Regole.argomentiSerratura, and the index is shifted
        // by one to match.
        if (minuscolo.equals("sf")) { args = Regole.argomentiSerratura(minuscolo, args); indice++; }

        String sotto = args.length > 0 ? Parole.it(args[0]) : "";
        // Position 0 lists the subcommands; the next positions offer trust entries and, after
        // fidati or sfiducia, the "all" word.
        if (indice == 0) {
            for (String s : List.of("info", "fidati", "sfiducia", "lista", "modello", "help"))
                esito.add(Parole.mostra(null, s));
        } else if (indice == 1 && sotto.equals("modello")) {
            esito.add(Parole.mostra(null, "fidati"));
            esito.add(Parole.mostra(null, "sfiducia"));
        } else if ((indice == 1 && (sotto.equals("fidati") || sotto.equals("sfiducia")))
                || (indice == 2 && sotto.equals("modello"))) {
            for (Player p : Bukkit.getOnlinePlayers()) esito.add(p.getName());
            for (Modello.Divinita d : plugin.dei.values()) esito.add(Parole.mostra(null, "culto") + ":" + d.nome);
            for (Modello.Grado g : Modello.Grado.values()) esito.add(Parole.mostra(null, "grado") + ":" + g.testo(null));
            for (Modello.Fazione f : plugin.fazioni.tutte.values()) esito.add(Parole.mostra(null, "fazione") + ":" + f.nome);
        } else if (indice == 2 && (sotto.equals("fidati") || sotto.equals("sfiducia"))) {
            esito.add(Parole.mostra(null, "tutte"));
        }

        String filtro = args.length > 0 ? args[args.length - 1].toLowerCase(Locale.ROOT) : "";
        // Only suggestions starting with the typed prefix are kept, ignoring case.
        esito.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(filtro));
        return esito;
    }
}
