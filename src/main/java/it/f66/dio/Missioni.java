/*
 * Runs the cult mission in which members must reach a goal point without touching the ground. The
 * command picks the goal and enrols the online members, tick judges each player once per second,
 * and fine ends the mission and puts the world back. One Attiva per cult holds all of its state.
 * Sospesi, reached through the plugin, supplies the trials, the lent planks and the ground checks,
 * and Metrica records wins and losses. Blocks placed by the god are tracked in delDio and lent
 * planks in the static ASSI set; both are restored when the mission ends.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/** Le missioni dei culti: avvio, giro di controllo e fine; le prove stanno in {@link Sospesi}. */
final class Missioni implements Listener {

    /** Una missione in corso. */
    static final class Attiva {
        final Regole.Missione tipo;
        /**
         * Start time in epoch milliseconds. tick measures both the duration and the grace period
         * from it.
         */
        long inizio;
        /**
         * Set by fine, so mia ignores a mission while it is being closed.
         */
        boolean finita;
        /** La meta comune: il centro dello smeraldo. */
        Location punto;
        /** Chi è ancora in gioco, con l'ora d'ingresso. */
        final Map<UUID, Long> progresso = new LinkedHashMap<>();
        /**
         * dimentica clears a player from all three sets together with progresso. The command puts
         * every member into avvisati, and a member found in qui is not sent to the church at
         * start.
         */
        final Set<UUID> avvisati = new HashSet<>(), letti = new HashSet<>(), qui = new HashSet<>();
        /** Le mete personali di chi parte da dove si trova, e la distanza di partenza. */
        final Map<UUID, Location> mete = new HashMap<>();
        final Map<UUID, Double> partenza = new HashMap<>();
        /** I blocchi del dio posati per la missione, in ordine. */
        final List<Location> blocchiDio = new ArrayList<>();
        /** Le assi prestate posate: posizione → chi le ha posate. */
        final Map<String, UUID> assiPosate = new HashMap<>();
        /** I blocchi posati durante la missione, con lo stato di prima, per giocatore. */
        final Map<UUID, List<Posato>> messi = new HashMap<>();

        Attiva(Regole.Missione tipo, long inizio) {
            this.tipo = tipo;
            this.inizio = inizio;
        }

        /** Se il giocatore è ancora in gioco. */
        boolean partecipa(UUID id) {
            return progresso.containsKey(id);
        }

        /** La meta del giocatore come testo "x y z" (null: la meta comune). */
        String cosaDi(UUID id) {
            // Falls back to the shared goal. A null id, as the command's summary passes, also gets
            // the shared goal, since HashMap accepts a null key.
            Location l = mete.getOrDefault(id, punto);
            return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
        }
    }

    /** Un blocco cambiato: dove, cosa vi si è messo e cosa c'era prima. */
    record Posato(World mondo, int x, int y, int z, Material messo, BlockData prima) {}

    /** Le posizioni delle assi prestate posate, in ogni missione. */
    private static final Set<String> ASSI = new HashSet<>();

    private final Dio plugin;
    private final Random random = new Random();
    /** Le missioni in corso, per culto. */
    private final Map<Modello.Divinita, Attiva> attive = new LinkedHashMap<>();
    /** I blocchi del dio ancora in piedi, per posizione. */
    private final Map<String, Posato> delDio = new HashMap<>();

    Missioni(Dio plugin) {
        this.plugin = plugin;
    }

    /** Se il blocco appena sotto i piedi è pieno: non aria, liquido o attraversabile. */
    static boolean suTerra(Player p) {
        // Going 0.2 below the feet lands in the block being stood on. Example: feet at y 64.0 give
        // 63.8, which is block 63.
        Block b = p.getLocation().clone().subtract(0, 0.2D, 0).getBlock();
        return !b.getType().isAir() && !b.isLiquid() && !b.isPassable();
    }

    /** La chiave di un blocco: "mondo:x:y:z". */
    static String pos(Block b) {
        // Example: a block at 10, 64, -3 in world "w" gives "w:10:64:-3". All the position maps
        // here use this key, so different Block objects for one spot match.
        return b.getWorld().getName() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
    }

    /** Se il blocco è un'asse prestata posata. */
    static boolean segnataAsse(Block b) {
        return ASSI.contains(pos(b));
    }

    /** Segna o toglie il blocco come asse prestata posata. */
    static void segnaAsse(Block b, boolean on) {
        if (on) ASSI.add(pos(b)); else ASSI.remove(pos(b));
    }

    /** La missione in corso a cui il giocatore partecipa, o null. */
    Attiva mia(UUID id) {
        // Returns the first unfinished mission, in the order the cults started.
        for (Attiva a : attive.values()) if (!a.finita && a.partecipa(id)) return a;
        return null;
    }

    /** Il giocatore esce da ogni missione; i blocchi che ha posato tornano comunque a posto alla fine. */
    void dimentica(UUID id) {
        // Every mission is checked, because the player's mission is not known here. Sospesi.fine
        // is called only where the player was still in progresso. messi is kept, so the player's
        // blocks are still restored by fine.
        for (Attiva a : attive.values()) {
            boolean cera = a.progresso.remove(id) != null;
            a.avvisati.remove(id);
            a.letti.remove(id);
            a.qui.remove(id);
            a.mete.remove(id);
            a.partenza.remove(id);
            if (cera) plugin.sospesi.fine(id);
        }
    }

    /** Posa un blocco del dio, ricordando ciò che c'era. */
    void posa(Location l, Material m) {
        Block b = l.getBlock();
        // putIfAbsent keeps the first state. Placing twice on the same spot still restores what
        // was there before the first placement, not the god's own block.
        delDio.putIfAbsent(pos(b), new Posato(b.getWorld(), b.getX(), b.getY(), b.getZ(), m, b.getBlockData()));
        b.setType(m, false);
    }

    /** Toglie un blocco del dio e rimette ciò che c'era, se lì c'è ancora il blocco del dio. */
    void togliDelDio(Location l) {
        Block b = l.getBlock();
        Posato x = delDio.remove(pos(b));
        // The entry is dropped in any case, but the old block comes back only if the god's block
        // type is still there. A block a player put in its place is left alone.
        if (x != null && b.getType() == x.messo()) b.setBlockData(x.prima(), false);
    }

    /** Se il blocco è un blocco del dio ancora in piedi. */
    boolean cassaDelDio(Block b) {
        Posato x = delDio.get(pos(b));
        return x != null && b.getType() == x.messo();
    }

    /** Il giocatore perde la missione. */
    void perdeSospeso(Modello.Divinita d, Attiva a, Player p, String chiave) {
        UUID id = p.getUniqueId();
        // Removing from progresso first makes a second call for the same player do nothing, so the
        // loss is counted once.
        if (a.progresso.remove(id) == null) return;
        plugin.erroreT(p, chiave);
        plugin.titolo(p, true, Lang.t(p, "airborne.lost-title"), Lang.t(p, "airborne.lost-subtitle", "god", d.nome));
        plugin.metrica.conta(id, "perse");
        plugin.sospesi.fine(id);
    }

    /** Avvisa il giocatore e lo porta in chiesa, sopra l'altare. */
    void allaChiesaOra(Modello.Divinita d, Attiva a, Player p, String chiave) {
        plugin.msgT(p, chiave, "god", d.nome, "point", a.cosaDi(p.getUniqueId()));
        World w = Bukkit.getWorld(d.altare.mondo);
        if (w == null) return;
        // The block above the altar; if that is taken, the ground of the altar's column.
        Location l = new Location(w, d.altare.cx, d.altare.cy + 1, d.altare.cz);
        if (!l.getBlock().isPassable()) l = Dio.suolo(w, d.altare.cx, d.altare.cz, d.altare.cy);
        p.teleport(l.add(0.5D, 0, 0.5D));
    }

    /** /dio missione &lt;dio&gt;: avvia la missione «sospesi» per il culto. */
    boolean comando(CommandSender s, String[] args) {
        // Each check answers the sender with its own error key and stops. The method always
        // returns true.
        if (args.length < 2) {
            plugin.erroreT(s, "mission.usage");
            return true;
        }
        Modello.Divinita d = plugin.dio(args[1]);
        if (d == null) {
            plugin.erroreT(s, "mission.no-god", "god", args[1]);
            return true;
        }
        World w = d.altare == null ? null : Bukkit.getWorld(d.altare.mondo);
        if (w == null) {
            plugin.erroreT(s, "mission.no-altar", "god", d.nome);
            return true;
        }
        // One mission per cult at a time, because attive is keyed by the cult.
        if (attive.containsKey(d)) {
            plugin.erroreT(s, "mission.already", "god", d.nome);
            return true;
        }
        List<Player> membri = new ArrayList<>();
        // Only members online at this moment join; offline members are never enrolled.
        for (UUID id : d.membri.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) membri.add(p);
        }
        if (membri.isEmpty()) {
            plugin.erroreT(s, "mission.nobody-online", "god", d.nome);
            return true;
        }
        // The goal: a point in the ring around the altar, reached without crossing the sea, on
        // dry ground outside the gods' areas.
        Location terra = null;
        // Up to 20 random tries. Each try passes two random fractions to Regole.puntoNellAnello,
        // whose offset between sospesoMinimo and sospesoMassimo is added to the altar's x and z.
        for (int prova = 0; prova < 20 && terra == null; prova++) {
            int[] o = Regole.puntoNellAnello(plugin.sospesoMinimo, plugin.sospesoMassimo,
                    random.nextDouble(), random.nextDouble());
            int x = d.altare.cx + o[0], z = d.altare.cz + o[1];
            // The straight line from the altar to the point is tested square by square through
            // Sospesi.mare, and any sea on it rejects the try.
            if (Regole.passaSulMare(d.altare.cx, d.altare.cz, x, z, (px, pz) -> Sospesi.mare(w, px, pz))) continue;
            // x >> 4 turns a block coordinate into its chunk: x = 37 gives chunk 2, and x = -1
            // gives chunk -1, not 0. The chunk is loaded, and generated if needed, before the
            // ground is looked up.
            w.loadChunk(x >> 4, z >> 4, true);
            Location l = Dio.suolo(w, x, z, d.altare.cy);
            // Ground is rejected if there is liquid under it, if it lies in a god's area, or if
            // Dio.protetta reports it.
            if (l != null && !l.clone().subtract(0, 1, 0).getBlock().isLiquid() && !plugin.areaDio(l) && !Dio.protetta(l)) terra = l;
        }
        if (terra == null) {
            plugin.erroreT(s, "mission.no-place", "god", d.nome);
            return true;
        }
        Attiva a = new Attiva(Regole.Missione.SOSPESO, System.currentTimeMillis());
        attive.put(d, a);
        // alzaMeta works from the ground found above, and its result becomes the shared goal.
        a.punto = plugin.sospesi.alzaMeta(a, terra);
        for (Player p : membri) {
            UUID id = p.getUniqueId();
            // Every member's entry time is the mission start.
            a.progresso.put(id, a.inizio);
            a.avvisati.add(id);
            // Each member is lent 64 planks and given the rules book through Sospesi.
            plugin.sospesi.prestaAssi(a, p, 64);
            plugin.sospesi.libroFra(a, p);
        }
        // Runs after every member is enrolled and before the messages, because the loop below
        // reads the personal goals in mete and the marks in qui.
        plugin.sospesi.scelta(d, a, membri);
        for (Player p : membri) {
            UUID id = p.getUniqueId();
            plugin.msgT(p, "airborne.started", "god", d.nome, "point", a.cosaDi(id));
            // A goal chosen at once is told now; one waiting for its chunks is told by Sospesi.
            if (a.mete.containsKey(id)) plugin.msgT(p, "airborne.start-here", "point", a.cosaDi(id));
            else if (!a.qui.contains(id)) allaChiesaOra(d, a, p, "airborne.to-church");
        }
        plugin.sospesi.rovine(d, a);
        // cosaDi(null) gives the shared goal for the sender's summary.
        plugin.msgT(s, "mission.started", "god", d.nome, "point", a.cosaDi(null), "players", membri.size());
        return true;
    }

    /** Ogni secondo: prove, chi tocca terra, chi arriva, il tempo scaduto. */
    void tick() {
        long ora = System.currentTimeMillis();
        // Works on a copy, because fine removes the mission from attive inside the loop.
        for (Map.Entry<Modello.Divinita, Attiva> e : new ArrayList<>(attive.entrySet())) {
            Modello.Divinita d = e.getKey();
            Attiva a = e.getValue();
            // Sospesi advances its trials before the players are judged in the same second.
            plugin.sospesi.passo(d, a, ora);
            // Example: started at 1000 with a duration of 600000 ms, the mission is out of time
            // from 601000 on.
            boolean scaduta = ora >= a.inizio + plugin.sospesi.durataMillis;
            // Works on a copy of the ids, because winners and losers are removed from progresso
            // during the loop.
            for (UUID id : new ArrayList<>(a.progresso.keySet())) {
                Player p = Bukkit.getPlayer(id);
                if (p == null) {
                    // An offline player still in the game fails only when the time is out.
                    if (scaduta) {
                        a.progresso.remove(id);
                        plugin.metrica.conta(id, "perse");
                    }
                    continue;
                }
                if (scaduta) {
                    perdeSospeso(d, a, p, "airborne.lost-time");
                } else if (p.isDead() || Favori.aTerra(p) || plugin.inPausa(id)) {
                    continue;
                } else if (suMeta(a, p)) {
                    a.progresso.remove(id);
                    plugin.msgT(p, "airborne.won", "god", d.nome);
                    plugin.titolo(p, true, Lang.t(p, "airborne.won-title"), Lang.t(p, "airborne.won-subtitle", "god", d.nome));
                    plugin.metrica.conta(id, "vinte");
                    plugin.sospesi.fine(id);
                } else if (ora >= a.inizio + plugin.sospesoGraziaMillis
                        && !plugin.areaDio(p.getLocation()) && plugin.sospesi.aTerra(p)) {
                    perdeSospeso(d, a, p, "airborne.lost-ground");
                }
            }
            // When nobody is left in the game, the mission ends in the same tick.
            if (a.progresso.isEmpty()) fine(d, a);
        }
    }

    /** Se il giocatore sta sul blocco della sua meta. */
    private static boolean suMeta(Attiva a, Player p) {
        Location meta = a.mete.getOrDefault(p.getUniqueId(), a.punto);
        Block sotto = p.getLocation().clone().subtract(0, 0.2D, 0).getBlock();
        // Both sides are compared by block key, so the player must stand on the goal block itself.
        // The 0.2 offset is the same one suTerra uses.
        return pos(sotto).equals(pos(meta.getBlock()));
    }

    /** Chiude la missione: prove, blocchi del dio e assi posate tornano com'erano. */
    void fine(Modello.Divinita d, Attiva a) {
        a.finita = true;
        attive.remove(d);
        // Goes backwards, so blocks placed at the same spot come back in reverse order and the
        // oldest state is written last.
        for (int i = a.blocchiDio.size() - 1; i >= 0; i--) togliDelDio(a.blocchiDio.get(i));
        for (List<Posato> lista : a.messi.values()) {
            for (int i = lista.size() - 1; i >= 0; i--) {
                Posato x = lista.get(i);
                Runnable rimetti = () -> {
                    Block b = x.mondo().getBlockAt(x.x(), x.y(), x.z());
                    segnaAsse(b, false);
                    if (b.getType() == x.messo()) b.setBlockData(x.prima(), false);
                };
                // Each restore waits for its chunk, generating it if needed, and runs on the next
                // tick, or at once if the plugin is disabled. It clears the plank mark and puts
                // the old block back only if the placed type is still there.
                plugin.pronti.quando(x.mondo(), Set.of(Pronti.chiave(x.x() >> 4, x.z() >> 4)), true, rimetti);
            }
        }
        // After the planks, so a crumbled block under a plank comes back even when both run at once.
        plugin.sospesi.chiudi(a);
        plugin.segnaGenerale();
    }

    /** Chiude tutte le missioni in corso. */
    void fineTutte() {
        for (Map.Entry<Modello.Divinita, Attiva> e : new ArrayList<>(attive.entrySet())) fine(e.getKey(), e.getValue());
    }

    /** Annota le assi prestate posate durante la propria missione. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent e) {
        // MONITOR with ignoreCancelled only sees placements that went through, after every other
        // listener has decided.
        if (!plugin.sospesi.prestata(e.getItemInHand())) return;
        UUID id = e.getPlayer().getUniqueId();
        Attiva a = mia(id);
        if (a == null) return;
        Block b = e.getBlockPlaced();
        segnaAsse(b, true);
        a.assiPosate.put(pos(b), id);
        // The plank is always recorded as OAK_PLANKS, together with the data of the block it
        // replaced, so fine can undo it.
        a.messi.computeIfAbsent(id, k -> new ArrayList<>()).add(new Posato(b.getWorld(), b.getX(), b.getY(), b.getZ(),
                Material.OAK_PLANKS, e.getBlockReplacedState().getBlockData()));
    }
}
