/*
 * Runs the plugin. onEnable reads settings, builds the helper objects in dependency order, loads
 * the cult files and the general dati.yml, registers listeners and schedules the periodic jobs;
 * onDisable ends missions and flushes every store. Cult data lives in dei, keyed by lowercase
 * name. Changes are recorded with segna or segnaGenerale, and salva, run every 600 ticks and at
 * shutdown, builds the YAML text on the main thread and passes it to a single background thread
 * that writes files one at a time in submission order. Messaging, colour conversion and small
 * lookups are shared here with the other classes.
 */
package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** Il plugin: configurazione, dati dei culti, messaggi, comandi e compiti periodici. */
public final class Dio extends JavaPlugin {

    /** I culti; chiave il nome in minuscolo. */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
    Fazioni fazioni; Serrature serrature; Metrica metrica; Missioni missioni; Appartenenze appartenenze;
    Budget budget; Pronti pronti; Protezione protezione; Crociate crociate; Archivio archivioSerrature;
    Pulizia pulizia; Sospesi sospesi;
    /**
     * Settings are read once in onEnable from config.yml; each has a default that is used when its
     * key is missing.
     */
    boolean manutenzione; int pulisciGiorni; int serratureMassime; int raggioDio;
    /**
     * The grace and gathering times are kept in milliseconds, converted from configured seconds.
     */
    long sospesoGraziaMillis, radunoMillis; int sospesoMinimo, sospesoMassimo;

    /** Il nome del mondo del limbo. */
    private static String limbo = "limbo";
    private final Set<Material> chiudibili = EnumSet.noneOf(Material.class);
    /** Per giocatore: se è sotto terra, aggiornato ogni due secondi. */
    private final Map<UUID, Boolean> miniera = new HashMap<>();
    /** Culto → file da cui è stato letto. */
    private final Map<Modello.Divinita, File> fileDei = new HashMap<>();
    /** Culti da riscrivere. */
    private final Set<Modello.Divinita> segnati = new LinkedHashSet<>();
    /**
     * Set when the general dati.yml must be rewritten on the next salva.
     */
    private boolean generaleSegnato;
    /** Scrive i file uno alla volta, nell'ordine, fuori dal thread principale. */
    private ExecutorService penna;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        FileConfiguration c = getConfig();
        pulisciGiorni = c.getInt("cleanup.days", 30);
        manutenzione = c.getBoolean("cleanup.maintenance", false);
        serratureMassime = c.getInt("locks.max", 10);
        for (String nome : c.getStringList("locks.lockable")) {
            // Unknown names are skipped.
            Material m = Material.matchMaterial(nome);
            if (m != null) chiudibili.add(m);
        }
        limbo = c.getString("limbo-world", "limbo");
        raggioDio = c.getInt("gods.area-radius", 48);
        // Multiplying by 1000L makes the product a long, so large second values cannot overflow
        // int; e.g. 60 seconds becomes 60000 ms.
        sospesoGraziaMillis = c.getInt("missions.airborne-grace-seconds", 60) * 1000L;
        radunoMillis = c.getInt("missions.gathering-seconds", 30) * 1000L;
        sospesoMinimo = c.getInt("missions.airborne-goal-min", 50);
        // The maximum is raised to the minimum when it is configured lower, so min <= max always
        // holds; e.g. min 80 and max 50 give max 80.
        sospesoMassimo = Math.max(sospesoMinimo, c.getInt("missions.airborne-goal-max", 100));
        Lang.carica(this);

        budget = new Budget();
        pronti = new Pronti(this);
        metrica = new Metrica(this);
        crociate = new Crociate();
        appartenenze = new Appartenenze(this);
        caricaDei();
        protezione = new Protezione(this);
        fazioni = new Fazioni(this, new File(getDataFolder(), "fazioni"));
        // Serrature reads its folder; its segna needs the store, so the store comes next.
        serrature = new Serrature(this, new File(getDataFolder(), "serrature"));
        // It shares the serrature folder and takes Serrature as its snapshot source, so lock files
        // are written through Archivio's versioned async path.
        archivioSerrature = new Archivio(this, new File(getDataFolder(), "serrature"), serrature);
        serrature.migraPerGiocatore();
        pulizia = new Pulizia(this);
        sospesi = new Sospesi(this);
        sospesi.carica(c);
        missioni = new Missioni(this);

        // A missing dati.yml loads as an empty configuration, so every getter below falls back to
        // its default.
        YamlConfiguration dati = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "dati.yml"));
        pulizia.carica(dati);
        sospesi.rimettiAllAvvio(dati.getStringList("crolli"));
        metrica.carica(dati);
        long salvato = dati.getLong("salvato", 0L);
        // The time the server was off does not count towards inactivity.
        if (salvato > 0) pulizia.spostaSpento(System.currentTimeMillis() - salvato);
        pulizia.avvia(manutenzione, 0);

        for (var l : List.of(pulizia, serrature, sospesi, missioni)) getServer().getPluginManager().registerEvents(l, this);
        // A single thread keeps file writes in submission order; as a daemon it does not keep the
        // JVM alive.
        penna = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "dio-salva");
            t.setDaemon(true);
            return t;
        });
        BukkitScheduler s = Bukkit.getScheduler();
        // Periods are in ticks, 20 to a second: the budget runs every tick, missions once a
        // second, the underground check every two seconds, saving every 30 seconds, and the
        // cleanup every 5 minutes after a first run at 10 seconds.
        s.runTaskTimer(this, budget::tick, 1L, 1L);
        s.runTaskTimer(this, sospesi::occhi, 4L, 4L);
        s.runTaskTimer(this, sospesi::crolli, 5L, 5L);
        s.runTaskTimer(this, missioni::tick, 20L, 20L);
        s.runTaskTimer(this, this::miniere, 1L, 40L);
        s.runTaskLater(this, pulizia::giro, 200L);
        s.runTaskTimer(this, () -> {
            pulizia.giroVisti();
            pulizia.giro();
        }, 6000L, 6000L);
        s.runTaskTimer(this, () -> {
            salva();
            archivioSerrature.salvaPoi();
            fazioni.salvaOra();
        }, 600L, 600L);
    }

    @Override
    public void onDisable() {
        // An enable that failed before the end saves nothing, so no half-loaded data is written.
        if (penna == null) return;
        // Missions are ended before any saving, so whatever that changes is included in the writes
        // below.
        missioni.fineTutte();
        archivioSerrature.salvaOra();
        fazioni.salvaOra();
        // Forcing the general flag makes shutdown always rewrite dati.yml, including the saved
        // timestamp that the next start reads.
        generaleSegnato = true;
        salva();
        // shutdown lets the writes already queued by salva finish; waiting up to 30 seconds keeps
        // them from being cut off when the plugin unloads, and an interrupted wait restores the
        // thread's interrupt flag.
        penna.shutdown();
        try {
            penna.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        penna = null;
    }

    // ----- comandi -----

    @Override
    public boolean onCommand(CommandSender sender, Command comando, String label, String[] args) {
        // The serratura command is dispatched before the op check below, which does not apply to
        // it; its label loses any namespace first.
        if (comando.getName().equals("serratura"))
            return serrature.comando(sender, Regole.argomentiSerratura(senzaSpazio(label), args));
        if (sender instanceof Player && !op(sender)) {
            erroreT(sender, "main.no-permission");
            return true;
        }
        // Subcommands are matched on the result of Parole.it, with an Italian and an English name
        // each; no arguments falls through to the usage message.
        switch (args.length == 0 ? "" : Parole.it(args[0])) {
            case "pulizia", "cleanup": return pulizia.comando(sender, args);
            case "missione", "mission": return missioni.comando(sender, args);
            default:
                erroreT(sender, "main.usage");
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command comando, String label, String[] args) {
        return comando.getName().equals("serratura") ? serrature.completa(senzaSpazio(label), args) : List.of();
    }

    /** L'etichetta senza il prefisso "dio:". */
    private static String senzaSpazio(String label) {
        // indexOf returns -1 when there is no colon, so the whole label is kept; e.g.
        // "dio:serratura" gives "serratura".
        return label.substring(label.indexOf(':') + 1);
    }

    // ----- messaggi -----

    void msg(CommandSender s, String testo) {
        // The prefix is translated for the receiver and colours are converted after joining, so &
        // codes in either part become § codes.
        s.sendMessage(colore(Lang.t(s, "common.prefix") + testo));
    }

    void msgT(CommandSender s, String chiave, Object... args) {
        msg(s, Lang.t(s, chiave, args));
    }

    /** Un messaggio nel colore degli errori. */
    void erroreT(CommandSender s, String chiave, Object... args) {
        // &c goes right after the prefix, so the error colour applies unless the translated text
        // sets its own codes.
        msg(s, "&c" + Lang.t(s, chiave, args));
    }

    /** Ai membri online del culto. */
    void alCulto(Modello.Divinita d, String testo) {
        for (UUID id : d.membri.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) msg(p, testo);
        }
    }

    /** A tutti i giocatori online, e nel log. */
    void aTutti(String testo) {
        for (Player p : Bukkit.getOnlinePlayers()) msg(p, testo);
        // The log copy drops both &-style and §-style codes, so "&aHi" is logged as "Hi".
        getLogger().info(testo.replaceAll("[&§][0-9a-fk-orA-FK-OR]", ""));
    }

    /** Un titolo con sottotitolo; lungo resta di più. */
    void titolo(Player p, boolean lungo, String titolo, String sotto) {
        LegacyComponentSerializer l = LegacyComponentSerializer.legacyAmpersand();
        // Fade-in and fade-out last half a second; the title stays six seconds when lungo is set,
        // otherwise three.
        p.showTitle(Title.title(l.deserialize(titolo), l.deserialize(sotto), Title.Times.times(
                Duration.ofMillis(500), Duration.ofSeconds(lungo ? 6 : 3), Duration.ofMillis(500))));
    }

    /** I codici colore con '&' diventano codici '§'. */
    static String colore(String t) {
        // Only an & followed by a valid colour or format character is replaced, so "&x" or a lone
        // "&" stays as text; e.g. "&aOK" becomes "§aOK".
        return t.replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "§");
    }

    // ----- ricerche -----

    Modello.Divinita dio(String nome) {
        // Lowercasing with Locale.ROOT matches how caricaDei stores keys, so names match
        // regardless of case.
        return nome == null ? null : dei.get(nome.toLowerCase(Locale.ROOT));
    }

    /** Il culto di cui il giocatore è membro. */
    Modello.Divinita cultoDi(UUID id) {
        for (Modello.Divinita d : dei.values()) if (d.membri.containsKey(id)) return d;
        return null;
    }

    boolean op(CommandSender s) {
        return s.isOp();
    }

    /** Il giocatore che manda il comando; per la console un errore e null. */
    Player giocatore(CommandSender s) {
        if (s instanceof Player p) return p;
        erroreT(s, "main.player-only");
        return null;
    }

    boolean chiudibile(Material m) {
        return chiudibili.contains(m);
    }

    /** Se il punto è nell'area di un dio. */
    boolean areaDio(Location l) {
        return protezione.areaDi(l.getWorld(), l.getBlockX(), l.getBlockZ()) != null;
    }

    /** Se il giocatore è sotto terra; null finché non si sa. */
    Boolean inMiniera(Player p) {
        return miniera.get(p.getUniqueId());
    }

    /** Aggiorna per i giocatori online se sono sotto la superficie. */
    private void miniere() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location l = p.getLocation();
            // A player counts as underground when their block y is below the highest block in
            // their column; the map can lag by up to 40 ticks.
            miniera.put(p.getUniqueId(), l.getBlockY() < l.getWorld().getHighestBlockYAt(l.getBlockX(), l.getBlockZ()));
        }
    }

    /** Se il giocatore è online nel mondo del limbo. */
    boolean inPausa(UUID id) {
        Player p = Bukkit.getPlayer(id);
        return p != null && mondoLimbo(p.getWorld());
    }

    Set<UUID> giocatoriInMemoria() {
        return new HashSet<>(miniera.keySet());
    }

    void dimenticaGiocatore(UUID id) {
        miniera.remove(id);
    }

    /** I file .yml di una cartella, in ordine di nome; nessuno se non c'è. */
    static List<File> fileDati(File dir) {
        // listFiles returns null when the folder is missing or unreadable, which becomes an empty
        // list; sorting gives name order.
        File[] f = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (f == null) return List.of();
        Arrays.sort(f);
        return List.of(f);
    }

    static boolean mondoLimbo(World w) {
        return w != null && w.getName().equals(limbo);
    }

    /** Se il punto è entro il raggio di protezione dello spawn del server, in x e in z. */
    static boolean protetta(Location l) {
        int r = Bukkit.getSpawnRadius();
        Location spawn = l.getWorld().getSpawnLocation();
        // The test is a square, not a circle: with radius 16, a point 16 blocks off in both x and
        // z is protected; a radius of 0 or less protects nothing.
        return r > 0 && Math.abs(l.getBlockX() - spawn.getBlockX()) <= r && Math.abs(l.getBlockZ() - spawn.getBlockZ()) <= r;
    }

    /** Il blocco libero appena sopra il suolo in x, z; null se la colonna è vuota. */
    static Location suolo(World w, int x, int z, int yPre) {
        int y = w.getHighestBlockYAt(x, z);
        // The highest block counts as ground unless it is air, and the returned spot is one block
        // above it.
        return w.getBlockAt(x, y, z).getType().isAir() ? null : new Location(w, x, y + 1, z);
    }

    // ----- dati -----

    void segnaGenerale() {
        generaleSegnato = true;
    }

    void segna(Modello.Divinita d) {
        segnati.add(d);
    }

    /** Toglie il membro dal culto; annuncia l'uscita al culto se richiesto. */
    void esci(Modello.Divinita d, UUID id, String nome, boolean annuncia) {
        d.membri.remove(id);
        // A spouse left behind is no longer married to the one who left.
        for (Modello.Membro m : d.membri.values()) if (id.equals(m.coniuge)) m.coniuge = null;
        segna(d);
        if (annuncia) alCulto(d, Lang.t(null, "main.left-cult", "player", nome, "god", d.nome));
    }

    /** Legge un file per culto da dei/. */
    private void caricaDei() {
        for (File f : fileDati(new File(getDataFolder(), "dei"))) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            Modello.Divinita d = new Modello.Divinita();
            // Without a nome entry, the name is the file name without ".yml", with percent escapes
            // decoded by chiaveDelFile.
            d.nome = y.getString("nome", Archivio.chiaveDelFile(f.getName().substring(0, f.getName().length() - 4)));
            d.fondatore = uuid(y.getString("fondatore"));
            d.crociataFine = y.getLong("crociata-fine", 0L);
            d.altare = altare(y.getConfigurationSection("altare"));
            d.attesa = altare(y.getConfigurationSection("attesa"));
            ConfigurationSection membri = y.getConfigurationSection("membri");
            for (String k : membri == null ? Set.<String>of() : membri.getKeys(false)) {
                ConfigurationSection ms = membri.getConfigurationSection(k);
                UUID id = uuid(k);
                // Keys that are not valid UUIDs, and entries that are not sections, are skipped.
                if (ms == null || id == null) continue;
                Modello.Membro m = new Modello.Membro();
                m.id = id;
                m.nome = ms.getString("nome", k);
                Modello.Grado g = Modello.Grado.daNome(ms.getString("grado", ""));
                if (g != null) m.grado = g;
                m.fede = ms.getInt("fede");
                m.visto = ms.getLong("visto");
                m.coniuge = uuid(ms.getString("coniuge"));
                d.membri.put(id, m);
            }
            nomi(y.getConfigurationSection("banditi"), d.banditi);
            nomi(y.getConfigurationSection("inviti"), d.inviti);
            nomi(y.getConfigurationSection("pegni"), d.pegni);
            // A later file whose name matches an earlier one ignoring case replaces it in dei;
            // fileDei remembers the file so that saves go back to it.
            dei.put(d.nome.toLowerCase(Locale.ROOT), d);
            fileDei.put(d, f);
        }
    }

    private static Modello.Altare altare(ConfigurationSection s) {
        // An altar needs a world name; without one the whole section is ignored and null is
        // returned.
        if (s == null || s.getString("mondo") == null) return null;
        Modello.Altare a = new Modello.Altare();
        a.mondo = s.getString("mondo");
        a.cx = s.getInt("x");
        a.cy = s.getInt("y");
        a.cz = s.getInt("z");
        return a;
    }

    static void nomi(ConfigurationSection s, Map<UUID, String> in) {
        if (s == null) return;
        for (String k : s.getKeys(false)) {
            UUID id = uuid(k);
            if (id != null) in.put(id, s.getString(k));
        }
    }

    static UUID uuid(String testo) {
        try { return testo == null ? null : UUID.fromString(testo); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Il testo YAML di un culto, nel formato che caricaDei legge. */
    private static String testoDio(Modello.Divinita d) {
        // Members are written under their UUID so that loading keys them the same way; fondatore,
        // crociata-fine and the altars are omitted when empty, which matches the defaults
        // caricaDei falls back to.
        YamlConfiguration y = new YamlConfiguration();
        y.set("nome", d.nome);
        if (d.fondatore != null) y.set("fondatore", d.fondatore.toString());
        if (d.crociataFine > 0) y.set("crociata-fine", d.crociataFine);
        scriviAltare(y, "altare", d.altare);
        scriviAltare(y, "attesa", d.attesa);
        for (Modello.Membro m : d.membri.values()) {
            String k = "membri." + m.id + ".";
            y.set(k + "nome", m.nome);
            y.set(k + "grado", m.grado.name());
            y.set(k + "fede", m.fede);
            y.set(k + "visto", m.visto);
            if (m.coniuge != null) y.set(k + "coniuge", m.coniuge.toString());
        }
        d.banditi.forEach((id, n) -> y.set("banditi." + id, n));
        d.inviti.forEach((id, n) -> y.set("inviti." + id, n));
        d.pegni.forEach((id, n) -> y.set("pegni." + id, n));
        return y.saveToString();
    }

    private static void scriviAltare(YamlConfiguration y, String chiave, Modello.Altare a) {
        if (a == null) return;
        y.set(chiave + ".mondo", a.mondo);
        y.set(chiave + ".x", a.cx);
        y.set(chiave + ".y", a.cy);
        y.set(chiave + ".z", a.cz);
    }

    /** Salva il file generale e i culti segnati: il testo si fa qui, la scrittura fuori. */
    private void salva() {
        // The flag is cleared before the text is built, so marks made afterwards wait for the next
        // salva.
        if (generaleSegnato) {
            generaleSegnato = false;
            YamlConfiguration y = new YamlConfiguration();
            pulizia.salva(y);
            y.set("crolli", sospesi.crolliDaSalvare());
            metrica.salva(y);
            y.set("salvato", System.currentTimeMillis());
            scrivi(new File(getDataFolder(), "dati.yml"), y.saveToString());
        }
        File dir = new File(getDataFolder(), "dei");
        for (Modello.Divinita d : segnati) {
            // A new cult gets a file name from its lowercased, encoded name; a loaded cult keeps
            // the file it came from, even if that name differs.
            File f = fileDei.computeIfAbsent(d, x -> new File(dir, Archivio.fileDellaChiave(x.nome.toLowerCase(Locale.ROOT)) + ".yml"));
            scrivi(f, testoDio(d));
        }
        // Every marked cult was handed to the writer above, so all marks are dropped; a later
        // change marks the cult again.
        segnati.clear();
    }

    /** Scrive il file nel thread della penna, passando da un file temporaneo. */
    private void scrivi(File f, String testo) {
        // The text is fixed before the task is queued, so the writer thread never reads live cult
        // data.
        penna.execute(() -> {
            try {
                Files.createDirectories(f.getParentFile().toPath());
                // The temporary sibling and the replacing move mean a failed write leaves the
                // previous file in place.
                File tmp = new File(f.getPath() + ".tmp");
                Files.writeString(tmp.toPath(), testo, StandardCharsets.UTF_8);
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                getLogger().warning(f + ": " + e);
            }
        });
    }
}
