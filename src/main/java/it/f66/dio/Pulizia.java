/*
 * Tracks when each player was last seen and, on a periodic pass, removes players who have been
 * offline longer than the configured number of days from cults, factions, locks and other plugin
 * memory. Removal runs one player per budgeted step. Maintenance mode freezes the count: while it
 * is on, no pass runs, and when it ends, stored access times move forward by the length of the
 * pause. Messages for offline players are stored as tab-separated keys and arguments and shown
 * after they join. Lock signs in unloaded chunks are queued by world and chunk key and broken when
 * that chunk loads.
 */
package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/** Toglie dal gioco chi è inattivo da troppo tempo. */
final class Pulizia implements Listener {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn the configured day limit into a
     * time span.
     */
    private static final long GIORNO = 86_400_000L;

    private final Dio plugin;
    /** Ultimo accesso visto per giocatore. */
    final Map<UUID, Long> visti = new HashMap<>();
    /** Inizio della manutenzione (0 se spenta): da quel momento il tempo non conta. */
    private long manutenzioneDal;
    /** Messaggi per chi è offline, mostrati quando torna.
     *  Una riga per messaggio: la chiave e gli argomenti divisi da tab,
     *  così ogni messaggio si traduce quando viene mostrato. */
    private final Map<UUID, List<String>> avvisi = new HashMap<>();

    Pulizia(Dio plugin) {
        this.plugin = plugin;
    }

    // ----- salvataggio -----

    void carica(YamlConfiguration yml) {
        // Clearing all three maps first makes loading replace the state rather than merge with it,
        // so calling carica twice does not duplicate pending signs.
        visti.clear();
        avvisi.clear();
        cartelli.clear();
        ConfigurationSection sezione = yml.getConfigurationSection("visti");
        if (sezione != null) {
            for (String chiave : sezione.getKeys(false)) {
                // Keys that are not valid UUIDs give null and are skipped.
                UUID id = uuid(chiave);
                if (id != null) visti.put(id, sezione.getLong(chiave));
            }
        }
        // A missing key yields 0, which means maintenance is off.
        manutenzioneDal = yml.getLong("manutenzione-dal", 0L);
        ConfigurationSection col = yml.getConfigurationSection("avvisi-in-attesa");
        if (col != null) {
            for (String chiave : col.getKeys(false)) {
                UUID id = uuid(chiave);
                if (id != null) avvisi.put(id, new ArrayList<>(col.getStringList(chiave)));
            }
        }
        // I cartelli "mondo:x:y:z", divisi dalla fine: il mondo può avere i due punti per conto suo.
        for (String riga : yml.getStringList("cartelli-da-rompere")) {
            // Example: "my:world:10:64:-5" splits into five parts. The last three are the
            // coordinates, and the first two are rejoined as "my:world". Lines with fewer than
            // four parts are dropped, and a non-numeric coordinate is skipped by the catch.
            String[] p = riga.split(":");
            if (p.length < 4) continue;
            try {
                int n = p.length;
                aspetta(String.join(":", Arrays.copyOfRange(p, 0, n - 3)),
                        Integer.parseInt(p[n - 3]), Integer.parseInt(p[n - 2]), Integer.parseInt(p[n - 1]));
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Only sets keys. The maintenance start and the sign list are written only when present, and
     * empty message lists are skipped, so their absence loads back as off or empty.
     */
    void salva(YamlConfiguration yml) {
        for (Map.Entry<UUID, Long> e : visti.entrySet()) yml.set("visti." + e.getKey(), e.getValue());
        if (manutenzioneDal > 0) yml.set("manutenzione-dal", manutenzioneDal);
        for (Map.Entry<UUID, List<String>> e : avvisi.entrySet()) {
            if (!e.getValue().isEmpty()) yml.set("avvisi-in-attesa." + e.getKey(), new ArrayList<>(e.getValue()));
        }
        List<String> rotture = new ArrayList<>();
        for (Map.Entry<String, Map<Long, List<String>>> mondo : cartelli.entrySet()) {
            for (List<String> stanza : mondo.getValue().values()) {
                // Each stored entry is the world name plus the "x:y:z" string, which is the format
                // carica parses back from the end.
                for (String c : stanza) rotture.add(mondo.getKey() + ":" + c);
            }
        }
        if (!rotture.isEmpty()) yml.set("cartelli-da-rompere", rotture);
    }

    private static UUID uuid(String testo) {
        // Returns null instead of throwing on malformed text, so callers can skip bad keys.
        try { return UUID.fromString(testo); } catch (IllegalArgumentException e) { return null; }
    }

    // ----- manutenzione: il conto dei giorni si ferma -----

    /** Apre o chiude la manutenzione; chiudendola sposta i tempi della durata della pausa. */
    void avvia(boolean spenta, long adesso) {
        // A zero or negative time means no time was supplied, so the current clock is used.
        if (adesso <= 0) adesso = System.currentTimeMillis();
        // Opening when already open keeps the first start time, and closing when not open changes
        // nothing. segnaGenerale runs in every case.
        if (spenta && manutenzioneDal == 0) {
            manutenzioneDal = adesso;
        } else if (!spenta && manutenzioneDal > 0) {
            // Every access time moves forward by the length of the pause, but not past now, so a
            // pause from 1000 to 5000 adds 4000 ms and does not count towards inactivity.
            sposta(adesso - manutenzioneDal);
            manutenzioneDal = 0;
        }
        plugin.segnaGenerale();
    }

    /** Sposta i tempi dei visti e l'inizio della manutenzione. */
    void spostaSpento(long da) {
        // Unlike sposta, this leaves cult members and factions untouched, and it also moves the
        // maintenance start when one is open.
        visti.replaceAll((id, visto) -> Regole.sposta(visto, da));
        if (manutenzioneDal > 0) manutenzioneDal = Regole.sposta(manutenzioneDal, da);
    }

    boolean manutenzione(boolean on) {
        long adesso = System.currentTimeMillis();
        // Returns false when the requested state is already in effect, so the caller logs only
        // real changes.
        if (on && manutenzioneDal == 0) {
            manutenzioneDal = adesso;
            // passo checks for maintenance before each step, so any steps already queued with the
            // budget do nothing.
            coda.clear(); // chi stava per sparire si salva
        } else if (!on && manutenzioneDal > 0) {
            sposta(adesso - manutenzioneDal);
            manutenzioneDal = 0;
        } else return false;
        plugin.segnaGenerale();
        return true;
    }

    boolean inManutenzione() {
        return manutenzioneDal > 0;
    }

    long manutenzioneDal() {
        return manutenzioneDal;
    }

    private void sposta(long quanto) {
        // A zero or negative span, such as from a clock that went backwards, moves nothing.
        if (quanto <= 0) return;
        visti.replaceAll((id, visto) -> Regole.sposta(visto, quanto));
        for (Modello.Divinita d : plugin.dei.values()) {
            for (Modello.Membro m : d.membri.values()) m.visto = Regole.sposta(m.visto, quanto);
            // Every cult and faction is marked so that the shifted times are saved.
            plugin.segna(d);
        }
        for (Modello.Fazione f : plugin.fazioni.tutte.values()) {
            f.ultimoIngresso = Regole.sposta(f.ultimoIngresso, quanto);
            plugin.fazioni.segna(f);
        }
    }

    // ----- il conto -----

    /** Accende o spegne la manutenzione, scritta anche in config.yml. */
    boolean comando(CommandSender mittente, String[] args) {
        // With no second argument, or one that Parole.voce turns into null, only the status and
        // usage are shown.
        String arg = args.length >= 2 ? Parole.voce(args[1]) : null;
        if (arg == null) {
            if (manutenzioneDal > 0) {
                plugin.msgT(mittente, "cleanup.status-on",
                        "since", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(manutenzioneDal)));
            } else {
                plugin.msgT(mittente, "cleanup.status-off", "days", plugin.pulisciGiorni);
            }
            plugin.msgT(mittente, "cleanup.usage");
            return true;
        }
        if (!"on".equals(arg) && !"off".equals(arg)) {
            plugin.erroreT(mittente, "cleanup.usage");
            return true;
        }
        // True here means maintenance is switched on.
        boolean spenta = "on".equals(arg);
        plugin.manutenzione = spenta;
        plugin.getConfig().set("cleanup.maintenance", spenta);
        if (manutenzione(spenta)) plugin.getLogger().info(Lang.t(null,
                spenta ? "cleanup.log-maintenance-on" : "cleanup.log-maintenance-off"));
        // The file is reloaded and only this key is changed before saving, so other values on disk
        // are kept. A failed save is only logged, while the in-memory config already holds the new
        // value.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File file = new File(plugin.getDataFolder(), "config.yml");
            YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
            c.set("cleanup.maintenance", spenta);
            try {
                c.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("config.yml: " + e);
            }
        });
        plugin.msgT(mittente, spenta ? "cleanup.on" : "cleanup.off");
        return true;
    }

    void vedi(UUID id) {
        // Stores the current time only; callers mark the data dirty themselves.
        visti.put(id, System.currentTimeMillis());
    }

    /** Segna come visti tutti i giocatori online. */
    void giroVisti() {
        for (Player p : Bukkit.getOnlinePlayers()) vedi(p.getUniqueId());
        plugin.segnaGenerale();
    }

    /** L'ultimo accesso noto: il più recente fra i visti e i membri delle sue divinità. */
    long ultimo(UUID id) {
        // Takes the latest of the player's own record and their member entry in each cult they
        // belong to. Example: seen 1000, and a member entry saying 3000, gives 3000. If neither is
        // known, the result is 0.
        long t = visti.getOrDefault(id, 0L);
        for (Modello.Divinita d : plugin.appartenenze.di(id)) {
            Modello.Membro m = d.membro(id);
            if (m != null) t = Math.max(t, m.visto);
        }
        return t;
    }

    boolean attivo(UUID id) {
        // An online player always counts as active, and one never seen never does. A day limit of
        // zero or less disables expiry. Example: with a 30-day limit, last seen 31 days ago gives
        // 31 × GIORNO > 30 × GIORNO, so the player is inactive.
        if (Bukkit.getPlayer(id) != null) return true;
        long ultimo = ultimo(id);
        if (ultimo <= 0) return false;
        return plugin.pulisciGiorni <= 0 || System.currentTimeMillis() - ultimo <= (long) plugin.pulisciGiorni * GIORNO;
    }

    // ----- i messaggi per chi torna -----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The visit is recorded before anything else, so the player's inactivity count restarts
        // even when there are no messages waiting.
        vedi(p.getUniqueId());
        plugin.segnaGenerale();
        if (!avvisi.containsKey(p.getUniqueId())) return;
        // Messages are shown 60 ticks later. remove takes the list, so each message is shown once.
        // If the player has already left, the list stays for their next join.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            List<String> rimasti = avvisi.remove(p.getUniqueId());
            if (rimasti == null) return;
            for (String codificato : rimasti) mostra(p, codificato);
            plugin.segnaGenerale();
        }, 60L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        // Updating on quit makes the offline count start at logout rather than at the last join.
        vedi(e.getPlayer().getUniqueId());
        plugin.segnaGenerale();
    }

    /** Mostra subito un messaggio, o lo tiene per quando il giocatore torna. */
    void avvisa(UUID a, String chiave, Object... args) {
        // Example: avvisa(id, "cleanup.you-pope", "god", "G", "player", "P") is stored as
        // "cleanup.you-pope\tgod\tG\tplayer\tP". Arguments are turned into text here, while
        // translation happens later in mostra.
        StringBuilder riga = new StringBuilder(chiave);
        for (Object arg : args) riga.append('\t').append(arg);
        Player online = Bukkit.getPlayer(a);
        if (online != null) {
            mostra(online, riga.toString());
            return;
        }
        avvisi.computeIfAbsent(a, k -> new ArrayList<>()).add(riga.toString());
        plugin.segnaGenerale();
    }

    private void mostra(Player p, String codificato) {
        // The first piece is the language key, and the rest are passed to Lang.t together with the
        // receiving player.
        String[] pezzi = codificato.split("\t");
        Object[] args = Arrays.copyOfRange(pezzi, 1, pezzi.length);
        String testo = Lang.t(p, pezzi[0], args);
        // Blank lines before and after set the chat message apart. The title and sound also draw
        // attention to it.
        p.sendMessage("");
        p.sendMessage("");
        p.sendMessage(Dio.colore(Lang.t(p, "common.prefix") + testo));
        p.sendMessage("");
        p.showTitle(Title.title(
                net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacyAmpersand().deserialize(Lang.t(p, "cleanup.title")),
                net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacyAmpersand().deserialize(testo)));
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1F, 1F);
    }

    // ----- il giro -----

    private final ArrayDeque<UUID> coda = new ArrayDeque<>();
    /**
     * Name under which the removal steps are queued with plugin.budget.
     */
    private static final String LAVORO = "pulizia";

    void giro() {
        // A pass is skipped while earlier queued players remain, so two passes never overlap.
        if (inManutenzione() || plugin.pulisciGiorni <= 0 || !coda.isEmpty()) return;
        long adesso = System.currentTimeMillis();
        boolean daVedere = false;
        for (UUID id : conosciuti()) {
            if (Bukkit.getPlayer(id) != null) continue; // se c'è, per oggi si salva
            long ultimo = ultimo(id);
            if (ultimo <= 0) {
                // Mai visto: si comincia a contare da adesso.
                visti.put(id, adesso);
                daVedere = true;
                continue;
            }
            // Players still within the limit are kept.
            if (adesso - ultimo <= (long) plugin.pulisciGiorni * GIORNO) continue;
            // Gli operatori non si toccano.
            if (Bukkit.getOfflinePlayer(id).isOp()) continue;
            coda.add(id);
        }
        // Data is marked dirty only when new seen times were added.
        if (daVedere) plugin.segnaGenerale();
        if (coda.isEmpty()) return;
        plugin.getLogger().info(Lang.t(null, "cleanup.log-queued", "count", coda.size(), "days", plugin.pulisciGiorni));
        // Only the first step is queued. Each step queues the next, so players are removed one at
        // a time across budget slots.
        plugin.budget.accoda(LAVORO, this::passo);
    }

    private void passo() {
        // If maintenance has started since queuing, the rest of the queue is dropped and no
        // further step is queued.
        UUID id = coda.poll();
        // A manutenzione accesa la coda si svuota.
        if (id != null && !inManutenzione()) pulisci(id);
        else if (inManutenzione()) coda.clear();
        if (!coda.isEmpty()) plugin.budget.accoda(LAVORO, this::passo);
    }

    /** Tutti i giocatori di cui resta traccia. */
    private Set<UUID> conosciuti() {
        // The LinkedHashSet removes duplicates and keeps seen players first. Players known only
        // from bans, invites, pledges, faction authorizations, locks, metrics or memory are
        // included too, so giro starts their count if they were never seen.
        Set<UUID> tutti = new LinkedHashSet<>(visti.keySet());
        for (Modello.Divinita d : plugin.dei.values()) {
            tutti.addAll(d.membri.keySet());
            tutti.addAll(d.banditi.keySet());
            tutti.addAll(d.inviti.keySet());
            tutti.addAll(d.pegni.keySet());
        }
        for (Modello.Fazione f : plugin.fazioni.tutte.values()) {
            tutti.addAll(f.membri.keySet());
            tutti.addAll(f.autorizzati.keySet());
        }
        for (Modello.Serratura s : plugin.serrature.tutte) tutti.add(s.proprietario);
        tutti.addAll(plugin.serrature.modelli.keySet());
        tutti.addAll(plugin.metrica.giocatori());
        tutti.addAll(plugin.giocatoriInMemoria());
        return tutti;
    }

    /** Toglie un giocatore inattivo da culti, fazioni, serrature e memoria, e lo scrive nel log. */
    void pulisci(UUID id) {
        // Rechecked at removal time, because the player may have joined, become active or become
        // an operator since being queued.
        if (Bukkit.getPlayer(id) != null || attivo(id)) return;
        if (Bukkit.getOfflinePlayer(id).isOp()) return;
        String nome = nome(id);
        // Counts whole days, rounded down; for example, 40.5 days gives 40. This is read before
        // the records holding the last-seen time are removed below.
        long giorni = (System.currentTimeMillis() - ultimo(id)) / GIORNO;
        int culti = 0;
        // Loops over a copy, so changes that the calls below make to plugin.dei do not affect the
        // loop.
        for (Modello.Divinita d : new ArrayList<>(plugin.dei.values())) {
            // Ban, invito e pegno si tolgono tutti e tre.
            boolean toccato = d.banditi.remove(id) != null
                    | d.inviti.remove(id) != null
                    | d.pegni.remove(id) != null;
            Modello.Membro m = d.membro(id);
            if (m == null) {
                // A non-member is marked dirty only if a ban, invite or pledge was actually
                // removed.
                if (toccato) plugin.segna(d);
                continue;
            }
            culti++;
            // Successors are chosen only when someone else remains, since a sole member has no
            // heir.
            if (d.membri.size() > 1) successori(d, m);
            plugin.esci(d, id, nome, false);
        }
        int fazioni = plugin.fazioni.pulisci(id, nome, this);
        List<String> cartelli = new ArrayList<>();
        int serrature = plugin.serrature.pulisci(id, cartelli);
        // Each returned entry is "world:x:y:z" and is parsed from the end, as in carica.
        for (String c : cartelli) { // da rompere quando il chunk verrà caricato
            String[] p = c.split(":");
            int n = p.length;
            aspetta(String.join(":", Arrays.copyOfRange(p, 0, n - 3)),
                    Integer.parseInt(p[n - 3]), Integer.parseInt(p[n - 2]), Integer.parseInt(p[n - 1]));
        }
        // The player is forgotten in every store, including seen times and pending messages, so
        // later passes stop finding them unless some other data still holds their id.
        plugin.metrica.dimentica(id);
        plugin.missioni.dimentica(id);
        plugin.dimenticaGiocatore(id);
        visti.remove(id);
        avvisi.remove(id);
        plugin.segnaGenerale();
        String riga = Lang.t(null, "cleanup.log-removed",
                "player", nome, "days", giorni, "cults", culti, "factions", fazioni, "locks", serrature);
        plugin.getLogger().info(riga);
        // The file line starts with the UUID, so it can be matched even if the name changes.
        scriviLog(id + " " + riga);
    }

    /** Passa fondazione e papato al membro più influente. */
    private void successori(Modello.Divinita d, Modello.Membro m) {
        // The heir becomes founder and is raised to at least SACERDOTE. The cult is told, and the
        // heir is messaged now or when they next join.
        if (d.eFondatore(m.id)) {
            Modello.Membro erede = influente(d, m.id);
            if (erede != null) {
                d.fondatore = erede.id;
                if (!Regole.almeno(erede.grado, Modello.Grado.SACERDOTE)) erede.grado = Modello.Grado.SACERDOTE;
                plugin.alCulto(d, Lang.t(null, "main.new-founder", "player", erede.nome, "god", d.nome));
                avvisa(erede.id, "cleanup.you-founder", "god", d.nome, "player", m.nome);
            }
        }
        // influente is called again here, so the same member can receive both founding and the
        // papacy. This announcement goes to everyone, not only to the cult.
        if (m.grado == Modello.Grado.PAPA) {
            Modello.Membro erede = influente(d, m.id);
            if (erede != null) {
                erede.grado = Modello.Grado.PAPA;
                plugin.aTutti(Lang.t(null, "hierarchy.new-pope", "player", erede.nome, "god", d.nome));
                avvisa(erede.id, "cleanup.you-pope", "god", d.nome, "player", m.nome);
            }
        }
    }

    /** Preferisce i membri attivi; a parità, grado, poi fede, poi l'ultimo accesso. */
    private Modello.Membro influente(Modello.Divinita d, UUID escluso) {
        // An active member always beats an inactive one. Between members who are both active or
        // both inactive, piuInfluente decides. Example: an inactive high-rank member loses to an
        // active low-rank one. The result is null only when the excluded member is the only one.
        Modello.Membro migliore = null;
        boolean miglioreAttivo = false;
        for (Modello.Membro c : d.membri.values()) {
            if (c.id.equals(escluso)) continue;
            boolean attivo = attivo(c.id);
            if (migliore == null) { migliore = c; miglioreAttivo = attivo; continue; }
            if (attivo && !miglioreAttivo) { migliore = c; miglioreAttivo = true; continue; }
            if (attivo != miglioreAttivo) continue;
            if (piuInfluente(c, migliore)) migliore = c;
        }
        return migliore;
    }

    private boolean piuInfluente(Modello.Membro a, Modello.Membro b) {
        // A higher enum ordinal counts as a higher rank, so the order of the Modello.Grado
        // constants decides. After rank, faith is compared, then the more recent access. Because >
        // is strict, a full tie keeps the member found first.
        if (a.grado != b.grado) return a.grado.ordinal() > b.grado.ordinal();
        if (a.fede != b.fede) return a.fede > b.fede;
        return ultimo(a.id) > ultimo(b.id);
    }

    private String nome(UUID id) {
        // Within each cult, a member entry is checked before a ban entry. Factions, then lock
        // owners, then the server's offline record follow, and the UUID text is used as a last
        // resort.
        for (Modello.Divinita d : plugin.dei.values()) {
            Modello.Membro m = d.membro(id);
            if (m != null) return m.nome;
            String ban = d.banditi.get(id);
            if (ban != null) return ban;
        }
        for (Modello.Fazione f : plugin.fazioni.tutte.values()) {
            String n = f.membri.get(id);
            if (n != null) return n;
        }
        for (Modello.Serratura s : plugin.serrature.tutte) {
            if (s.proprietario.equals(id) && s.nome != null) return s.nome;
        }
        String memoria = Bukkit.getOfflinePlayer(id).getName();
        return memoria != null ? memoria : id.toString();
    }

    private void scriviLog(String riga) {
        String istante = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        // The regex strips legacy codes such as "&a" or "&l", so the file holds plain text.
        String testo = istante + " " + riga.replaceAll("&[0-9a-fk-or]", "") + System.lineSeparator();
        File file = new File(plugin.getDataFolder(), "pulizia.log");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Appends asynchronously and creates the file if it is missing. Failures are only
                // logged.
                Files.writeString(file.toPath(), testo, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                plugin.getLogger().warning("pulizia.log: " + e);
            }
        });
    }

    // ----- i cartelli che aspettano il chunk -----
    // I cartelli delle serrature cancellate si rompono quando il loro chunk si carica.

    /** Mondo -> chiave del chunk -> "x:y:z". */
    private final Map<String, Map<Long, List<String>>> cartelli = new HashMap<>();

    private void aspetta(String mondo, int x, int y, int z) {
        // x >> 4 is floor division by 16, so negatives work: x = -1 gives chunk -1, and x = 17
        // gives chunk 1. This matches the key that onChunk reads from the loaded chunk.
        cartelli.computeIfAbsent(mondo, m -> new HashMap<>())
                .computeIfAbsent(Chunk.getChunkKey(x >> 4, z >> 4), k -> new ArrayList<>())
                .add(x + ":" + y + ":" + z);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunk(ChunkLoadEvent e) {
        // Returns early without a lookup when nothing is pending.
        if (cartelli.isEmpty()) return;
        Map<Long, List<String>> per = cartelli.get(e.getWorld().getName());
        if (per == null) return;
        // remove takes the list, so each sign is handled once. A world map left empty is dropped,
        // so the isEmpty check above stays meaningful.
        List<String> rimasti = per.remove(e.getChunk().getChunkKey());
        if (rimasti == null) return;
        if (per.isEmpty()) cartelli.remove(e.getWorld().getName());
        World mondo = e.getWorld();
        // Marked dirty because the pending list changed.
        plugin.segnaGenerale();
        // Si rompono al tick successivo.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (String c : rimasti) {
                String[] p = c.split(":");
                rompi(mondo.getBlockAt(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            }
        });
    }

    /** Rompe un cartello con "[KEY]" sulla prima riga; vero se lo ha rotto. */
    static boolean rompi(Block blocco) {
        // The type tag is checked before the block state is read. A block that is no longer a
        // sign, or a sign without "[KEY]" on its front first line, is left alone and gives false.
        if (!Tag.ALL_SIGNS.isTagged(blocco.getType())) return false;
        if (!(blocco.getState(false) instanceof org.bukkit.block.Sign cartello)) return false;
        String riga = Regole.normalizzaRiga(PlainTextComponentSerializer.plainText()
                .serialize(cartello.getSide(Side.FRONT).line(0)));
        if (!"[KEY]".equals(riga)) return false;
        // The sign drops as an item, as it would if broken normally.
        blocco.breakNaturally();
        return true;
    }

    int cartelliInAttesa() {
        // Counts pending signs across all worlds and chunks.
        int n = 0;
        for (Map<Long, List<String>> m : cartelli.values()) for (List<String> l : m.values()) n += l.size();
        return n;
    }
}
