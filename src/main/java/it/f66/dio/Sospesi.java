package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Missione «sospesi»: si resta sollevati dal suolo, almeno a
 * {@link #quota}, mentre a turno arrivano le prove (fame, crollo,
 * phantom, arco, sguardo, cartello).
 */
final class Sospesi implements Listener {

    /** Blocco delle colonne sotto la meta. */
    static final Material COLONNA = Material.QUARTZ_PILLAR;
    /** Blocco di ruderi, pedane e sostegni del cartello. */
    static final Material RUDERE = Material.SMOOTH_SANDSTONE;
    /** Il blocco da fissare nella prova dello sguardo. */
    static final Material ORO = Material.GOLD_BLOCK;
    /** Il cartello della prova del cartello. */
    static final Material CARTELLO = Material.OAK_SIGN;

    /** I blocchi che questa missione posa. */
    static final Set<Material> MATERIALI = Set.of(COLONNA, RUDERE, ORO, CARTELLO);

    /** Le prove in corso di un giocatore. */
    static final class Gioco {
        final UUID id;
        final Modello.Divinita d;
        final Missioni.Attiva a;
        /** Le prove attive adesso. */
        List<Regole.Prova> prove = List.of();
        /** Quando si cambiano le prove. */
        long prossimo;

        /** Fame: cibo e saturazione di prima, da rimettere al termine. */
        Integer ciboPrima;
        /**
         * Saturation is meaningful only while ciboPrima is not null.
         */
        float saziPrima;

        /** Phantom evocati. */
        final List<Phantom> mostri = new ArrayList<>();

        /** Arco: la freccia in volo, quando è partita, la munizione da
         * rendere e i regali caduti a terra. */
        AbstractArrow freccia;
        /**
         * This is the shot's time in milliseconds, compared with frecciaMillis.
         */
        long frecciaDa;
        ItemStack frecciaResa;
        final List<Item> buttati = new ArrayList<>();

        /** Crollo: l'ultimo appoggio, l'ultimo conteggio e l'ultimo suono. */
        List<Block> appoggio = List.of();
        /**
         * Zero means wear is not being counted yet. The next count then adds nothing.
         */
        long crolloUltimo;
        long crolloSuono;

        /** Sguardo: il blocco d'oro, la sua finestra, la prossima
         * comparsa, il tempo già fissato e i falli. */
        Location oro;
        long oroDa;
        long oroFine;
        long prossimoOro;
        int guardato;
        int falliOro;

        /** Cartello: dove stanno cartello e sostegno, la scadenza e i
         * falli. */
        Location cartello;
        Location sostegno;
        long cartelloFine;
        int falliCartello;

        Gioco(final UUID id, final Modello.Divinita d, final Missioni.Attiva a) {
            this.id = id;
            this.d = d;
            this.a = a;
        }

        /** Se questa prova è fra quelle attive adesso. */
        boolean ha(final Regole.Prova prova) {
            return this.prove.contains(prova);
        }
    }

    /** Con {@code -Ddio.sonda} si scrivono nel log crolli e sguardi. */
    static final boolean SONDA = Boolean.getBoolean("dio.sonda");

    private final Dio plugin;
    private final Random random = new Random();
    /** Le prove in corso, per giocatore. */
    final Map<UUID, Gioco> giochi = new HashMap<>();
    /** Il danno accumulato per blocco; il secondo numero è l'ultimo
     * calpestio, da cui si dimentica. */
    private final Map<Block, long[]> danni = new HashMap<>();
    /** Quando le crepe sono state mostrate a tutti l'ultima volta. */
    private long crepeMostrate;
    /** Se ci sono crepe visibili da spegnere. */
    private boolean crepeAccese;
    /** I blocchi crollati di ciascuna missione, da rimettere alla fine. */
    private final Map<Missioni.Attiva, List<Missioni.Posato>> crollati = new HashMap<>();
    private final NamespacedKey chiaveDono;
    /** Marca le assi prestate; il valore è l'uuid del proprietario. */
    private final NamespacedKey chiaveAssi;
    /** A chi sono state prestate le assi, e per quale missione. */
    private final Map<UUID, Missioni.Attiva> assi = new HashMap<>();
    /** Le assi che non stavano nell'inventario e sono cadute a terra. */
    private final Map<UUID, List<Item>> assiATerra = new HashMap<>();
    private final NamespacedKey chiaveMostro;
    /** Modificatori che azzerano velocità e salto durante l'arco. */
    private final NamespacedKey chiaveFermo;
    private final NamespacedKey chiaveSalto;

    /** Quante prove dell'arco sono in corso. */
    private int archi;
    /** Quante prove dello sguardo sono in corso. */
    private int sguardi;

    /** Durata della missione. */
    long durataMillis;
    /** Altezza minima dal suolo. */
    int quota;
    /** Ogni quanto cambiano le prove. */
    private long provaMillis;
    /** Da quando le prove diventano due e tre. */
    private long dueMillis;
    private long treMillis;
    /** Quanto si può stare su un blocco prima che crolli. */
    private long crolloMillis;
    /** Dopo quanto un blocco dimentica il danno. */
    private long memoriaMillis;
    /** Quanto in profondità scava un crollo. */
    private int crolloProfondo;
    /** Il livello di fame da tenere. */
    private int cibo;
    /** Quanti phantom evocare. */
    private int phantom;
    /** Le frecce prestate, e sotto quante si prestano. */
    private int frecce;
    private int frecceMinime;
    /** Quanto può restare in volo una freccia. */
    private long frecciaMillis;
    /** Raggio in cui si cercano bersagli per l'arco. */
    private int pedanaRaggio;

    /** Sguardo: quanto fissare, la finestra, ogni quanto, le distanze
     * e l'angolo. */
    private long sguardoMillis;
    private long sguardoFinestraMillis;
    private long sguardoOgniMillis;
    private int sguardoMin;
    private int sguardoMax;
    private double sguardoGradi;
    /** Cartello: il tempo e le distanze. */
    private long cartelloMillis;
    private int cartelloMin;
    private int cartelloMax;
    /** Quanti falli si reggono, per sguardo e cartello. */
    private int falliMassimi;

    /** I biomi spogli. */
    private Set<String> spogli = Set.of();
    /** Ogni quanti blocchi un rudere lungo la strada. */
    private int rovineOgni;
    /** Se si può partire dal punto in cui ci si trova. */
    private boolean partenzaQui;
    /** Le prove abilitate; mai vuota (in mancanza, tutte). */
    private List<Regole.Prova> accese = List.of(Regole.Prova.values());

    /** Il libro della missione, e dopo quanti tick aprirlo. */
    private boolean libroAcceso;
    private long libroTicks;

    Sospesi(final Dio plugin) {
        this.plugin = plugin;
        this.chiaveDono = new NamespacedKey(plugin, "sospeso-dono");
        this.chiaveAssi = new NamespacedKey(plugin, "sospeso-assi");
        this.chiaveMostro = new NamespacedKey(plugin, "sospeso-mostro");
        this.chiaveFermo = new NamespacedKey(plugin, "sospeso-fermo");
        this.chiaveSalto = new NamespacedKey(plugin, "sospeso-salto");
    }

    /** Legge i valori dalla configurazione. */
    void carica(final org.bukkit.configuration.file.FileConfiguration config) {
        // Minutes become milliseconds: the default 10 gives 600,000 ms. At least one minute always
        // applies.
        this.durataMillis = Math.max(1, config.getInt("missions.airborne-minutes", 10)) * 60_000L;
        this.quota = Math.max(1, Math.min(10, config.getInt("missions.airborne-min-height", 3)));
        this.provaMillis = Math.max(10, config.getInt("missions.airborne-trial-seconds", 60)) * 1000L;
        final long dueMinuti = Math.max(0, config.getInt("missions.airborne-two-trials-minute", 4));
        final long treMinuti = Math.max(0, config.getInt("missions.airborne-three-trials-minute", 7));
        this.dueMillis = dueMinuti * 60_000L;
        // The time for three trials is never earlier than the time for two.
        this.treMillis = Math.max(this.dueMillis, treMinuti * 60_000L);
        this.crolloMillis = Math.max(1, config.getInt("missions.airborne-crumble-seconds", 3)) * 1000L;
        this.memoriaMillis = Math.max(0, config.getInt("missions.airborne-crumble-memory-minutes", 5)) * 60_000L;
        this.crolloProfondo = Math.max(0, config.getInt("missions.airborne-crumble-depth", 6));
        this.cibo = Math.max(1, Math.min(20, config.getInt("missions.airborne-hunger-food", 6)));
        this.phantom = Math.max(0, Math.min(10, config.getInt("missions.airborne-phantoms", 2)));
        this.frecce = Math.max(1, Math.min(64, config.getInt("missions.airborne-arrows", 25)));
        this.frecceMinime = Math.max(0, config.getInt("missions.airborne-arrows-min", 20));
        this.frecciaMillis = Math.max(2, config.getInt("missions.airborne-arrow-seconds", 8)) * 1000L;
        this.pedanaRaggio = Math.max(3, Math.min(32, config.getInt("missions.airborne-platform-radius", 15)));

        this.sguardoMillis = Math.max(1, config.getInt("missions.airborne-gaze-seconds", 2)) * 1000L;
        // The window always gives at least one second more than the gaze needs. The default 2 s
        // gaze with 10 s window stays 10 s.
        this.sguardoFinestraMillis = Math.max(this.sguardoMillis + 1000L,
                config.getInt("missions.airborne-gaze-window-seconds", 10) * 1000L);
        // A new gold block is never due before the previous window can close.
        this.sguardoOgniMillis = Math.max(this.sguardoFinestraMillis,
                config.getInt("missions.airborne-gaze-every-seconds", 20) * 1000L);
        this.sguardoMin = Math.max(3, config.getInt("missions.airborne-gaze-distance-min", 8));
        this.sguardoMax = Math.max(this.sguardoMin, config.getInt("missions.airborne-gaze-distance-max", 14));
        // The angle is held between 2° and 45°.
        this.sguardoGradi = Math.max(2, Math.min(45, config.getDouble("missions.airborne-gaze-degrees", 10)));
        this.cartelloMillis = Math.max(10, config.getInt("missions.airborne-sign-seconds", 60)) * 1000L;
        this.cartelloMin = Math.max(2, config.getInt("missions.airborne-sign-distance-min", 8));
        this.cartelloMax = Math.max(this.cartelloMin, config.getInt("missions.airborne-sign-distance-max", 12));
        this.falliMassimi = Math.max(1, config.getInt("missions.airborne-fails-max", 2));

        final Set<String> nuovi = new HashSet<>();
        for (final String b : config.getStringList("missions.airborne-barren-biomes")) {
            // Names are lowercased and the minecraft: prefix is dropped, so they match a biome
            // key's path, as used by spoglio().
            nuovi.add(b.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
        }
        this.spogli = nuovi;
        this.rovineOgni = Math.max(0, config.getInt("missions.airborne-ruins-every", 10));
        this.partenzaQui = config.getBoolean("missions.airborne-start-here", true);
        this.libroAcceso = config.getBoolean("missions.airborne-book", true);
        // Seconds become server ticks at 20 per second: 5 s is 100 ticks.
        this.libroTicks = Math.max(0, config.getInt("missions.airborne-book-seconds", 5)) * 20L;
        final List<Regole.Prova> accese = new ArrayList<>();
        for (final String nome : config.getStringList("missions.airborne-trials")) {
            final Regole.Prova prova = Regole.Prova.di(nome.trim());
            // Unknown names and repeats are dropped. If nothing valid remains, every trial is
            // enabled.
            if (prova != null && !accese.contains(prova)) {
                accese.add(prova);
            }
        }
        this.accese = accese.isEmpty() ? List.of(Regole.Prova.values()) : accese;
    }

    /** Apre il libro dopo {@link #libroTicks}, una volta a testa per
     * missione, se la missione è ancora in corso. */
    void libroFra(final Missioni.Attiva a, final Player p) {
        // letti.add is false for a player already in the set, so the book opens at most once per
        // player per mission.
        if (!this.libroAcceso || !a.letti.add(p.getUniqueId())) {
            return;
        }
        org.bukkit.Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            // The mission and player are checked again after the delay, since either may have
            // ended or left.
            if (!a.finita && p.isOnline() && !p.isDead() && a.partecipa(p.getUniqueId())) {
                this.libro(p, a);
            }
        }, this.libroTicks);
    }

    /** Apre il libro della missione; la parte sulla grazia vale finché
     * questa non è scaduta. */
    void libro(final Player p, final Missioni.Attiva a) {
        // The grace text is shown only to a player starting from their own spot, in a running
        // airborne mission, before grace runs out.
        final boolean tregua = a != null && !a.finita
                && a.tipo == Regole.Missione.SOSPESO
                && a.qui.contains(p.getUniqueId())
                && System.currentTimeMillis() < a.inizio + this.plugin.sospesoGraziaMillis;
        p.openBook(Libro.sospeso(p, this.quota,
                this.durataMillis / 60_000L, tregua));
    }

    /** Se il bioma calcolato al livello del mare è un oceano; nei mondi
     * con soffitto mai. */
    static boolean mare(final World w, final int xp, final int zp) {
        // The biome is read at sea level, so any key containing ocean counts, including deep and
        // warm variants.
        return !w.hasCeiling() && w.getComputedBiome(xp, w.getSeaLevel(), zp)
                .getKey().getKey().contains("ocean");
    }

    /** Se il bioma è nella lista degli spogli. */
    boolean spoglio(final org.bukkit.block.Biome b) {
        return b != null && this.spogli.contains(b.getKey().getKey());
    }

    /**
     * Sceglie una meta vicina per chi può partire da dove si trova: un
     * punto nell'anello attorno a lui, senza passare sul mare. Se i
     * chunk non sono caricati, si riprova quando sono pronti.
     */
    void scelta(final Modello.Divinita d, final Missioni.Attiva a,
                final List<Player> sotto) {
        for (final Player p : sotto) {
            final UUID id = p.getUniqueId();
            if (!this.puoRestare(d, p)) {
                continue;
            }
            final Location centro = p.getLocation();
            final World w = centro.getWorld();
            final List<int[]> atterrabili = new ArrayList<>();
            Location aTerra = null;
            // Up to ten rings are tried, and the search stops at the first good point in a loaded
            // chunk.
            for (int prova = 0; prova < 10 && aTerra == null; prova++) {
                final int[] scarto = Regole.puntoNellAnello(this.plugin.sospesoMinimo,
                        this.plugin.sospesoMassimo, this.random.nextDouble(),
                        this.random.nextDouble());
                final int x = centro.getBlockX() + scarto[0];
                final int z = centro.getBlockZ() + scarto[1];
                // Un percorso che passa sul mare non vale.
                if (Regole.passaSulMare(centro.getBlockX(), centro.getBlockZ(),
                        x, z, (px, pz) -> mare(w, px, pz))) {
                    continue;
                }
                if (w.isChunkLoaded(x >> 4, z >> 4)) {
                    aTerra = this.buono(w, x, z, centro.getBlockY());
                } else if (atterrabili.size() < 3) {
                    atterrabili.add(new int[]{x, z});
                }
            }
            if (aTerra == null && atterrabili.isEmpty()) {
                continue;
            }
            // The player is marked as starting here before the chunks load. arrivati() bails out
            // if that mark has been removed in the meantime.
            a.qui.add(id);
            if (aTerra != null) {
                this.metti(a, id, centro, aTerra);
                continue;
            }
            // Chunk non caricati: si riprova quando sono pronti.
            final Set<Long> chunk = new HashSet<>();
            for (final int[] p2 : atterrabili) {
                Pronti.aggiungi(chunk, p2[0], p2[1], 0);
            }
            // The height at the time of choice is captured for the later ground search.
            final int yPre = centro.getBlockY();
            this.plugin.pronti.quando(w, chunk, false,
                    () -> this.arrivati(d, a, id, w, atterrabili, yPre));
        }
    }

    /** I chunk sono pronti: si prende il primo punto buono. Se non ce
     * n'è nessuno, il giocatore torna alla chiesa. */
    private void arrivati(final Modello.Divinita d, final Missioni.Attiva a, final UUID id,
                          final World w, final List<int[]> atterrabili, final int yPre) {
        // Late chunk loads are ignored once the mission is over or the player no longer starts
        // here.
        if (a.finita || !a.partecipa(id) || !a.qui.contains(id)) {
            return;
        }
        final Player p = org.bukkit.Bukkit.getPlayer(id);
        for (final int[] p2 : atterrabili) {
            final Location aTerra = this.buono(w, p2[0], p2[1], yPre);
            if (aTerra == null) {
                continue;
            }
            // For an offline player the departure distance is measured from the ground point
            // itself.
            this.metti(a, id, p != null ? p.getLocation() : aTerra, aTerra);
            if (p != null) {
                this.plugin.msgT(p, "airborne.start-here", "point", a.cosaDi(id));
            }
            return;
        }
        // With no usable point, the start-here mark is dropped before sending the player to the
        // church.
        a.qui.remove(id);
        if (p != null) {
            this.plugin.missioni.allaChiesaOra(d, a, p, "airborne.here-none");
        }
    }

    /** Alza la meta e ne annota la distanza di partenza. */
    private void metti(final Missioni.Attiva a, final UUID id, final Location da, final Location terra) {
        final Location meta = this.alzaMeta(a, terra);
        a.mete.put(id, meta);
        // In un altro mondo la distanza non si misura.
        a.partenza.put(id, da.getWorld() == meta.getWorld() ? da.distance(meta) : 0.0D);
    }

    /** Se il giocatore può partire da dove si trova: nel mondo
     * dell'altare, nell'overworld, fuori da aree protette, non in
     * miniera e non in un bioma spoglio. */
    private boolean puoRestare(final Modello.Divinita d, final Player p) {
        if (!this.partenzaQui || d.altare == null) {
            return false;
        }
        final Location l = p.getLocation();
        final World w = l.getWorld();
        if (w == null || !w.getName().equals(d.altare.mondo)
                || w.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }
        if (this.plugin.areaDio(l) || Dio.protetta(l)) {
            return false;
        }
        final Boolean miniera = this.plugin.inMiniera(p);
        // An unknown mine state, null, counts as not allowed.
        return miniera != null && !miniera && !this.spoglio(l.getBlock().getBiome());
    }

    /** Il suolo in quel punto, se è fuori dalle aree protette e
     * sostituibile e non liquido; altrimenti null. */
    private Location buono(final World w, final int x, final int z, final int yPre) {
        final Location pos = Dio.suolo(w, x, z, yPre);
        if (pos == null || this.plugin.areaDio(pos) || Dio.protetta(pos)) {
            return null;
        }
        final Block b = pos.getBlock();
        // pos is the free block above the ground, so the liquid is looked for just below it.
        return b.isReplaceable() && !b.getRelative(BlockFace.DOWN).isLiquid() ? pos : null;
    }

    /** Alza una colonna di {@link #COLONNA} fino a {@link #quota} con in
     * cima un blocco di smeraldo, e ritorna il centro di quel blocco.
     * Si ferma prima se trova un ostacolo. */
    Location alzaMeta(final Missioni.Attiva a, final Location terra) {
        final Location base = terra.getBlock().getLocation();
        int gradini = 0;
        // Free blocks above the ground point are counted, at most quota. With quota 3 and all
        // free, pillars fill y, y+1 and y+2 and the emerald goes at y+3.
        while (gradini < this.quota && libero(base.clone().add(0, gradini + 1, 0))) {
            gradini++;
        }
        for (int i = 0; i < gradini; i++) {
            final Location pos = base.clone().add(0, i, 0);
            this.plugin.missioni.posa(pos, COLONNA);
            a.blocchiDio.add(pos);
        }
        // If the first block above is already taken, no pillars are placed and the emerald
        // replaces the ground point.
        final Location meta = base.clone().add(0, gradini, 0);
        this.plugin.missioni.posa(meta, Material.EMERALD_BLOCK);
        a.blocchiDio.add(meta);
        return meta.clone().add(0.5D, 0, 0.5D);
    }

    /** Se il blocco è sostituibile e non liquido. */
    private static boolean libero(final Location l) {
        final Block b = l.getBlock();
        return b.isReplaceable() && !b.isLiquid();
    }

    /** Se l'altare è in un bioma spoglio, posa colonne di ruderi lungo
     * la strada fra l'altare e il punto della missione. */
    void rovine(final Modello.Divinita d, final Missioni.Attiva a) {
        if (this.rovineOgni <= 0 || a.punto == null || d.altare == null) {
            return;
        }
        final World w = a.punto.getWorld();
        if (w == null || !this.spoglio(w.getComputedBiome(
                d.altare.cx, d.altare.cy, d.altare.cz))) {
            return;
        }
        final List<int[]> posti = Regole.rovine(
                d.altare.cx, d.altare.cz,
                a.punto.getBlockX(), a.punto.getBlockZ(),
                this.rovineOgni, 8);
        if (posti.isEmpty()) {
            return;
        }
        final Set<Long> chunk = new HashSet<>();
        for (final int[] p : posti) {
            chunk.add(Pronti.chiave(p[0] >> 4, p[1] >> 4));
        }
        this.plugin.pronti.quando(w, chunk, false, () -> {
            if (a.finita) {
                return;
            }
            for (final int[] p : posti) {
                final Location pos = Dio.suolo(w, p[0], p[1], d.altare.cy);
                // Protected spots and faction homes get no ruin.
                if (pos == null || Dio.protetta(pos)
                        || this.plugin.fazioni.casaDi(pos) != null) {
                    continue;
                }
                // Una colonna alta fino a quota, finché c'è spazio.
                final Location su = pos.getBlock().getLocation();
                // Each ruin column is up to quota + 1 blocks tall and stops at the first block
                // that is not free.
                for (int i = 0; i <= this.quota; i++) {
                    final Location dove = su.clone().add(0, i, 0);
                    if (!libero(dove)) {
                        break;
                    }
                    this.plugin.missioni.posa(dove, RUDERE);
                    a.blocchiDio.add(dove);
                }
            }
        });
    }

    /** Se il giocatore è troppo vicino al terreno. In veicolo, in volo
     * o in planata no; in acqua o lava sì. */
    boolean aTerra(final Player p) {
        // At height one or less, the plain ground check applies.
        if (this.quota <= 1) {
            return Missioni.suTerra(p);
        }
        if (p.isInsideVehicle() || p.isFlying() || p.isGliding()) {
            return false;
        }
        if (p.isInWater() || p.isInLava()) {
            return true;
        }
        final Location l = p.getLocation();
        final Block dentro = l.getBlock();
        // If the block at the feet is itself solid, it counts as the footing. Otherwise the block
        // 0.2 below is used.
        final Block sotto = pieno(dentro)
                ? dentro : l.clone().subtract(0, 0.2D, 0).getBlock();
        if (sotto.getType().isAir()) {
            return false;
        }
        // The types of quota blocks, from the footing down, go to Regole.bassoSulTerreno.
        final List<String> fila = new ArrayList<>(this.quota);
        for (int i = 0; i < this.quota; i++) {
            fila.add(sotto.getRelative(0, -i, 0).getType().name());
        }
        return Regole.bassoSulTerreno(fila, this.quota);
    }

    /** Se sul blocco ci si può reggere: non aria, non liquido, non
     * attraversabile; le impalcature contano. */
    private static boolean pieno(final Block b) {
        final Material m = b.getType();
        // Scaffolding counts as footing even though it can be walked through.
        return !m.isAir() && !b.isLiquid()
                && (m == Material.SCAFFOLDING || !b.isPassable());
    }

    /** Un giro delle prove per i partecipanti; chi non partecipa più
     * perde assi e prove. */
    void passo(final Modello.Divinita d, final Missioni.Attiva a, final long ora) {
        // Le prove partono dopo grazia e raduno.
        final long dal = a.inizio
                + Math.max(this.plugin.sospesoGraziaMillis, this.plugin.radunoMillis)
                + 3000L;
        // Trials start max(grace, raduno) plus three seconds after the start: with 60 s and 30 s,
        // that is 63 s. The keys are copied so changes during the loop do not upset iteration.
        for (final UUID id : new ArrayList<>(a.progresso.keySet())) {
            if (a.finita) {
                return;
            }
            final Player p = org.bukkit.Bukkit.getPlayer(id);
            Gioco g = this.giochi.get(id);
            if (p == null || !a.partecipa(id)) {
                // Planks and the game are taken away only when they belong to this mission, not
                // another one.
                if (this.assi.get(id) == a) {
                    this.togliAssi(id);
                }
                if (g != null && g.a == a) {
                    this.fine(id);
                }
                continue;
            }
            // Dead, grounded or paused players are skipped without ending their game.
            if (p.isDead() || Favori.aTerra(p) || this.plugin.inPausa(id)) {
                continue;
            }
            if (ora < dal) {
                continue;
            }
            if (g == null || g.a != a) {
                if (g != null) {
                    this.fine(id);
                }
                g = new Gioco(id, d, a);
                // A new game draws its trials on this same call.
                g.prossimo = ora;
                this.giochi.put(id, g);
            }
            if (ora >= g.prossimo && !this.cambia(g, p, ora)) {
                continue;
            }
            // If the game was replaced or ended in the meantime, its trials are not run.
            if (this.giochi.get(id) != g) {
                continue;
            }
            // Ci si ferma appena una prova fa perdere.
            for (final Regole.Prova prova : g.prove) {
                final boolean ancora = switch (prova) {
                    case FAME -> this.fame(g, p);
                    case CROLLO -> true;
                    case PHANTOM -> this.mostri(g, p);
                    case ARCO -> this.arco(g, p, ora);
                    case SGUARDO -> this.sguardo(g, p, ora);
                    case CARTELLO -> this.cartello(g, p, ora);
                };
                // Trials stop at the first loss, or as soon as the game is no longer current.
                if (!ancora || this.giochi.get(id) != g) {
                    break;
                }
            }
        }
    }

    /** Chiude le prove vecchie, tira le nuove, le annuncia e le avvia.
     * Ritorna false se nel frattempo si è perso. */
    private boolean cambia(final Gioco g, final Player p, final long ora) {
        // The old list is copied and each trial is taken out before it is closed. If closing one
        // ends the game, fine() then closes only the trials still listed, so none is closed twice.
        final List<Regole.Prova> vecchie = g.prove;
        g.prove = new ArrayList<>(vecchie);
        for (final Regole.Prova v : vecchie) {
            g.prove.remove(v);
            if (!this.termina(g, p, v, true)) {
                return false;
            }
        }
        // The number of trials grows with the time since the mission started, switching at
        // dueMillis and treMillis.
        final int n = Regole.quanteProve(ora - g.a.inizio, this.dueMillis, this.treMillis);
        g.prove = Regole.tiraProve(n, vecchie, this.accese, this.random::nextDouble);
        g.prossimo = ora + this.provaMillis;
        final List<String> nomi = new ArrayList<>();
        for (final Regole.Prova prova : g.prove) {
            nomi.add(nome(p, prova));
        }
        this.plugin.titolo(p, false, Lang.t(p, "airborne.trial-title"), String.join(" + ", nomi));
        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8F, 1.2F);
        for (final Regole.Prova prova : g.prove) {
            this.avvia(g, p, prova, ora);
        }
        // Avviando, il gioco può essere finito.
        return this.giochi.get(g.id) == g;
    }

    /** Il nome tradotto della prova. */
    private static String nome(final Player p, final Regole.Prova prova) {
        return switch (prova) {
            case FAME -> Lang.t(p, "airborne.trial-fame");
            case CROLLO -> Lang.t(p, "airborne.trial-crollo");
            case PHANTOM -> Lang.t(p, "airborne.trial-phantom");
            case ARCO -> Lang.t(p, "airborne.trial-arco");
            case SGUARDO -> Lang.t(p, "airborne.trial-sguardo");
            case CARTELLO -> Lang.t(p, "airborne.trial-cartello");
        };
    }

    /** Avvia una prova e la annuncia. */
    private void avvia(final Gioco g, final Player p, final Regole.Prova prova, final long ora) {
        switch (prova) {
            case FAME -> {
                // The food level and saturation before the trial are kept so they can be restored
                // when it ends.
                g.ciboPrima = p.getFoodLevel();
                g.saziPrima = p.getSaturation();
                p.setFoodLevel(Math.min(p.getFoodLevel(), this.cibo));
                p.setSaturation(0f);
                this.plugin.msgT(p, "airborne.start-fame");
            }
            case CROLLO -> {
                g.crolloUltimo = 0;
                // Zeroing the last show makes the next crolli() redraw every crack.
                this.crepeMostrate = 0L;
                this.plugin.msgT(p, "airborne.start-crollo",
                        "seconds", this.crolloMillis / 1000L,
                        "minutes", this.memoriaMillis / 60_000L);
            }
            case ARCO -> {
                // The global count lets the movement, shooting and hit handlers return early when
                // no bow trial is running.
                this.archi++;
                this.blocca(p, true);
                this.presta(g, p);
                this.plugin.msgT(p, "airborne.start-arco",
                        "seconds", this.frecciaMillis / 1000L);
                // Con pochi bersagli a portata si posa una pedana.
                if (this.bersagli(g, p) < 3) {
                    this.pedana(g, p);
                }
            }
            case PHANTOM -> {
                for (int i = 0; i < this.phantom; i++) {
                    // Each phantom appears within six blocks horizontally and 10 to 14 blocks
                    // above the player.
                    final Location l = p.getLocation()
                            .add(this.random.nextInt(13) - 6, 10 + this.random.nextInt(5),
                                    this.random.nextInt(13) - 6);
                    final Phantom ph = p.getWorld().spawn(l, Phantom.class, x -> {
                        x.setShouldBurnInDay(false);
                        x.setPersistent(false);
                        x.setRemoveWhenFarAway(false);
                        // The owner's uuid tag lets onMiraPhantom keep the phantom on its own
                        // player only.
                        x.getPersistentDataContainer().set(this.chiaveMostro,
                                org.bukkit.persistence.PersistentDataType.STRING, g.id.toString());
                    });
                    ph.setTarget(p);
                    g.mostri.add(ph);
                }
                this.plugin.msgT(p, "airborne.start-phantom", "n", this.phantom);
                this.arma(p);
            }
            case SGUARDO -> {
                this.sguardi++;
                // The first gold block is due on the next sguardo() call.
                g.prossimoOro = ora;
                this.plugin.msgT(p, "airborne.start-sguardo",
                        "seconds", this.sguardoMillis / 1000L,
                        "window", this.sguardoFinestraMillis / 1000L,
                        "max", this.falliMassimi);
            }
            case CARTELLO -> {
                if (this.piazzaCartello(g, p)) {
                    g.cartelloFine = ora + this.cartelloMillis;
                    this.plugin.msgT(p, "airborne.start-cartello",
                            "seconds", this.cartelloMillis / 1000L,
                            "max", this.falliMassimi);
                } else {
                    // With no place for a sign, cartello stays null, so there is no deadline and
                    // no fault for this round.
                    this.plugin.msgT(p, "airborne.sign-none");
                }
            }
        }
    }

    /** Chiude una prova, pulendo ciò che aveva messo in piedi. Con
     * {@code conFallimento} un cartello ancora in piedi conta come
     * fallo. Ritorna false se così si è perso. */
    private boolean termina(final Gioco g, final Player p, final Regole.Prova prova,
                            final boolean conFallimento) {
        switch (prova) {
            case FAME -> {
                if (p != null && g.ciboPrima != null) {
                    // Food goes back to the higher of now and before, so a player who ate during
                    // the trial keeps the food.
                    p.setFoodLevel(Math.max(p.getFoodLevel(), g.ciboPrima));
                    p.setSaturation(g.saziPrima);
                }
                // Clearing the saved value makes a second close of hunger change nothing.
                g.ciboPrima = null;
            }
            case PHANTOM -> {
                for (final Phantom ph : g.mostri) {
                    ph.remove();
                }
                g.mostri.clear();
            }
            case ARCO -> {
                // The count is floored at zero so extra closes cannot make it negative.
                this.archi = Math.max(0, this.archi - 1);
                if (g.freccia != null) {
                    g.freccia.remove();
                }
                g.freccia = null;
                g.frecciaResa = null;
                if (p != null) {
                    this.blocca(p, false);
                    this.riprendi(p, this.chiaveDono);
                }
                for (final Item it : g.buttati) {
                    it.remove();
                }
                g.buttati.clear();
            }
            case CROLLO -> {
                g.crolloUltimo = 0;
                g.appoggio = List.of();
            }
            case SGUARDO -> {
                this.sguardi = Math.max(0, this.sguardi - 1);
                this.togliOro(g);
            }
            case CARTELLO -> {
                if (g.cartello != null) {
                    this.togliCartello(g);
                    // A sign still standing is a fault only when trials change. Ending the game
                    // through fine() passes false and counts nothing.
                    if (conFallimento && p != null) {
                        return this.fallito(g, p, "airborne.sign-failed", ++g.falliCartello);
                    }
                }
            }
        }
        return true;
    }

    /** Segnala un fallo; raggiunti i falli massimi si perde. Ritorna
     * false se si è perso. */
    private boolean fallito(final Gioco g, final Player p,
                            final String chiave, final int fallo) {
        this.plugin.erroreT(p, chiave, "n", fallo, "max", this.falliMassimi);
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0F, 0.6F);
        // With a maximum of two, the first fault returns true and the second loses.
        if (fallo < this.falliMassimi) {
            return true;
        }
        this.perde(g, p, "airborne.lost-fails");
        return false;
    }

    /** Fa perdere la missione e chiude le prove. */
    private void perde(final Gioco g, final Player p, final String msg) {
        this.plugin.missioni.perdeSospeso(g.d, g.a, p, msg);
        this.fine(g.id);
    }

    /** Chiude tutte le prove del giocatore e ne toglie le assi. */
    void fine(final UUID id) {
        this.togliAssi(id);
        // The game is removed before its trials close, so a loss raised while closing finds no
        // game and does not close it again.
        final Gioco g = this.giochi.remove(id);
        if (g == null) {
            return;
        }
        final Player p = org.bukkit.Bukkit.getPlayer(id);
        for (final Regole.Prova prova : g.prove) {
            this.termina(g, p, prova, false);
        }
        g.prove = List.of();
        if (this.giochi.isEmpty()) {
            // Cracks are cleared before the damage map is emptied, because spegniCrepe walks that
            // map.
            this.spegniCrepe();
            this.danni.clear();
        }
        this.plugin.segnaGenerale();
    }

    /** Chiude i giochi e le assi della missione e rimette i blocchi
     * crollati. */
    void chiudi(final Missioni.Attiva a) {
        // Both loops work on copies because fine() and togliAssi remove entries from these maps.
        for (final Gioco g : new ArrayList<>(this.giochi.values())) {
            if (g.a == a) {
                this.fine(g.id);
            }
        }
        for (final Map.Entry<UUID, Missioni.Attiva> entry : new ArrayList<>(this.assi.entrySet())) {
            if (entry.getValue() == a) {
                this.togliAssi(entry.getKey());
            }
        }
        final List<Missioni.Posato> caduti = this.crollati.remove(a);
        if (caduti != null) {
            this.rimetti(caduti);
        }
        this.plugin.segnaGenerale();
    }

    // --- fame ---

    /** Tiene la fame a {@link #cibo} e azzera la saturazione. */
    private boolean fame(final Gioco g, final Player p) {
        if (p.getFoodLevel() > this.cibo) {
            p.setFoodLevel(this.cibo);
        }
        if (p.getSaturation() > 0f) {
            p.setSaturation(0f);
        }
        return true;
    }

    /** Durante la fame mangiare non porta sopra {@link #cibo}. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCibo(final org.bukkit.event.entity.FoodLevelChangeEvent e) {
        if (this.giochi.isEmpty() || !(e.getEntity() instanceof Player p)) {
            return;
        }
        final Gioco g = this.giochi.get(p.getUniqueId());
        if (g == null || !g.ha(Regole.Prova.FAME) || e.getFoodLevel() <= this.cibo) {
            return;
        }
        // The new food level is capped at cibo.
        e.setFoodLevel(Math.max(this.cibo, Math.min(p.getFoodLevel(), this.cibo)));
    }

    // --- crollo ---

    /**
     * Aggiorna il danno dei blocchi su cui stanno i giocatori con la
     * prova del crollo, mostra le crepe e fa crollare i blocchi su cui
     * si è rimasti per {@link #crolloMillis}. Il danno si dimentica dopo
     * {@link #memoriaMillis} senza calpestio. Se sotto c'è un blocco
     * intoccabile, si perde.
     */
    void crolli() {
        if (this.giochi.isEmpty()) {
            return;
        }
        final long ora = System.currentTimeMillis();
        // Insertion order is kept so the game that claims a shared block is the same from run to
        // run.
        final java.util.Map<Gioco, List<Block>> percorsi = new java.util.LinkedHashMap<>();
        for (final Gioco g : new ArrayList<>(this.giochi.values())) {
            // Games whose mission has ended, or that were replaced, are not counted.
            if (!g.ha(Regole.Prova.CROLLO) || g.a.finita || this.giochi.get(g.id) != g) {
                continue;
            }
            final Player p = org.bukkit.Bukkit.getPlayer(g.id);
            if (p == null || p.isDead() || Favori.aTerra(p)
                    || this.plugin.inPausa(g.id)) {
                // Resetting the last count means a pause or death adds no wear afterward.
                g.crolloUltimo = 0;
                continue;
            }
            percorsi.put(g, this.calpesta(g, p, ora));
        }
        if (percorsi.isEmpty()) {
            // When nobody is counting, every visible crack is cleared.
            this.spegniCrepe();
            return;
        }
        // Ogni dieci secondi si rimostrano tutte le crepe, altrimenti
        // solo quelle calpestate.
        this.crepeAccese = true;
        final boolean mostra = ora - this.crepeMostrate >= 10_000L;
        if (mostra) {
            this.crepeMostrate = ora;
        }
        final Set<Block> calpestati = new HashSet<>();
        for (final List<Block> lista : percorsi.values()) {
            calpestati.addAll(lista);
        }
        for (final java.util.Iterator<java.util.Map.Entry<Block, long[]>> it =
                 this.danni.entrySet().iterator(); it.hasNext(); ) {
            final java.util.Map.Entry<Block, long[]> e = it.next();
            // A block not stepped on for longer than memoriaMillis loses its crack and its damage.
            if (ora - e.getValue()[1] > this.memoriaMillis) {
                this.crepa(e.getKey(), 0L);
                it.remove();
                continue;
            }
            if (mostra || calpestati.contains(e.getKey())) {
                this.crepa(e.getKey(), e.getValue()[0]);
            }
        }
        final List<Gioco> dopoIlCrollo = new ArrayList<>();
        for (final java.util.Map.Entry<Gioco, List<Block>> entry : percorsi.entrySet()) {
            final List<Block> sotto = entry.getValue();
            if (sotto.isEmpty()) {
                continue;
            }
            final Gioco g = entry.getKey();
            final Player p = org.bukkit.Bukkit.getPlayer(g.id);
            // Conta il blocco più danneggiato sotto i piedi.
            long peggiore = 0;
            for (final Block b : sotto) {
                final long[] d = this.danni.get(b);
                if (d != null) {
                    peggiore = Math.max(peggiore, d[0]);
                }
            }
            // The worst block under the feet decides. At crolloMillis or more, the whole footing
            // falls.
            if (peggiore >= this.crolloMillis) {
                dopoIlCrollo.add(g);
                continue;
            }
            // The warning sound plays at most every 400 ms.
            if (ora - g.crolloSuono >= 400L) {
                g.crolloSuono = ora;
                p.playSound(p.getLocation(), Sound.BLOCK_GRAVEL_HIT, 1.0F, 0.6F);
            }
            // Seconds left are rounded up: (3000 - 1200 + 999) / 1000 = 2.
            p.sendActionBar(net.kyori.adventure.text.Component
                    .text(Lang.t(p, "airborne.crumble-bar",
                            "seconds", (this.crolloMillis - peggiore + 999) / 1000),
                            net.kyori.adventure.text.format.NamedTextColor.RED));
        }
        if (dopoIlCrollo.isEmpty()) {
            return;
        }
        final java.util.Map<Block, Gioco> daSbriciolare = new java.util.LinkedHashMap<>();
        for (final Gioco g : dopoIlCrollo) {
            final List<Block> sotto = percorsi.get(g);
            g.appoggio = List.of();
            // Un blocco intoccabile non crolla: si perde.
            if (sotto.stream().anyMatch(this::intoccabile)) {
                // Before the loss, the footing's cracks and damage are cleared so nothing of them
                // is left behind.
                for (final Block z : sotto) {
                    this.crepa(z, 0L);
                    this.danni.remove(z);
                }
                this.perde(g, org.bukkit.Bukkit.getPlayer(g.id), "airborne.lost-crumble-protected");
                continue;
            }
            if (SONDA) {
                this.plugin.getLogger().info("sonda crollo "
                        + org.bukkit.Bukkit.getPlayer(g.id).getName() + " a "
                        + org.bukkit.Bukkit.getPlayer(g.id).getLocation().toVector()
                        + ": " + chiave(sotto) + " limite " + this.crolloProfondo);
            }
            for (final Block b : sotto) {
                // When two players stand on the same block, the first game in percorsi order gets
                // it. Its removal is then recorded under that game's mission only.
                daSbriciolare.putIfAbsent(b, g);
            }
        }
        for (final java.util.Map.Entry<Block, Gioco> e : daSbriciolare.entrySet()) {
            final Gioco z = e.getValue();
            // Blocks of a game that ended earlier in this call, or whose mission is over, are left
            // standing.
            if (z.a.finita || this.giochi.get(z.id) != z) {
                continue;
            }
            this.crepa(e.getKey(), 0L);
            this.danni.remove(e.getKey());
            this.sprofonda(e.getValue(), e.getKey());
        }
        if (!daSbriciolare.isEmpty()) {
            this.plugin.segnaGenerale();
        }
    }

    /** Aggiunge ai blocchi sotto i piedi il tempo passato dall'ultimo
     * conteggio (al massimo un secondo) e li ritorna. Senza appoggio, si
     * usa quello di prima se si è ancora sopra. */
    private List<Block> calpesta(final Gioco g, final Player p, final long ora) {
        // The wear added per count is capped at one second, so a long gap cannot crumble a block
        // at once. The first count after a reset adds nothing. Counted every 250 ms with
        // crolloMillis 3000, a block falls after twelve counts.
        final long passo = g.crolloUltimo == 0 ? 0 : Math.min(1000, ora - g.crolloUltimo);
        g.crolloUltimo = ora;
        List<Block> calpestati = appoggi(p);
        if (!calpestati.isEmpty()) {
            g.appoggio = calpestati;
        } else if (sopra(p, g.appoggio)) {
            calpestati = g.appoggio;
        }
        // Every block under the box wears at the same rate, and each one's last-stepped time is
        // refreshed to now.
        for (final Block b : calpestati) {
            final long[] d = this.danni.computeIfAbsent(b, x -> new long[2]);
            // Damage not stepped on for longer than memoriaMillis is forgotten first.
            if (ora - d[1] > this.memoriaMillis) {
                d[0] = 0;
            }
            d[0] += passo;
            d[1] = ora;
        }
        return calpestati;
    }

    /** Le coordinate dei blocchi, ordinate, per il log della sonda. */
    private static String chiave(final List<Block> calpestati) {
        final List<String> vista = new ArrayList<>();
        for (final Block b : calpestati) {
            vista.add(b.getX() + "," + b.getY() + "," + b.getZ());
        }
        java.util.Collections.sort(vista);
        return String.join(";", vista);
    }

    /** Fa crollare il blocco e, secondo {@link Regole#crollo}, quelli
     * sotto; in fondo può lasciare un blocco di terra. */
    private void sprofonda(final Gioco g, final Block rotto) {
        final World w = rotto.getWorld();
        w.spawnParticle(Particle.BLOCK, rotto.getLocation().add(0.5, 0.5, 0.5),
                30, 0.4, 0.4, 0.4, rotto.getBlockData());
        w.playSound(rotto.getLocation(), Sound.BLOCK_STONE_BREAK, 1.0F, 0.7F);
        this.togli(g, rotto, Material.AIR);
        // La colonna sotto: "" per i vuoti, "#" per gli intoccabili,
        // altrimenti il materiale.
        final List<String> fila = new ArrayList<>(this.crolloProfondo + 1);
        // The column is read from one to crolloProfondo + 1 blocks below, and never under the
        // world's minimum height. Regole.crollo therefore sees one block past the maximum depth.
        for (int i = 1; i <= this.crolloProfondo + 1 && rotto.getY() - i >= w.getMinHeight(); i++) {
            final Block b = rotto.getRelative(0, -i, 0);
            final boolean vuoto = b.getType().isAir()
                    || (b.isPassable() && !b.isLiquid()
                    && b.getType() != Material.SCAFFOLDING);
            fila.add(vuoto ? "" : (intoccabile(b) ? "#" : b.getType().name()));
        }
        final int[] esito = Regole.crollo(fila, this.crolloProfondo);
        // esito[0] is how many blocks under the broken one become air. When esito[1] is 1, the
        // next block down becomes dirt.
        for (int i = 1; i <= esito[0]; i++) {
            this.togli(g, rotto.getRelative(0, -i, 0), Material.AIR);
        }
        if (esito[1] == 1) {
            this.togli(g, rotto.getRelative(0, -(esito[0] + 1), 0), Material.DIRT);
        }
    }

    /** I blocchi pieni sotto la bounding box del giocatore; vuota in
     * volo o in veicolo. */
    private static List<Block> appoggi(final Player p) {
        if (p.isFlying() || p.isInsideVehicle()) {
            return List.of();
        }
        final org.bukkit.util.BoundingBox bb = p.getBoundingBox();
        // The feet level is just under the box, so standing exactly on top of y = 65 reads row 64.
        final int piedi = (int) Math.floor(bb.getMinY() - 0.01D);
        final List<Block> out = new ArrayList<>(4);
        // The small inset stops a box edge that lies exactly on a block border from pulling in the
        // neighbour. The box covers at most a 2x2 area.
        for (int bx = (int) Math.floor(bb.getMinX() + 0.001D);
             bx <= (int) Math.floor(bb.getMaxX() - 0.001D); bx++) {
            for (int bz = (int) Math.floor(bb.getMinZ() + 0.001D);
                 bz <= (int) Math.floor(bb.getMaxZ() - 0.001D); bz++) {
                final Block b = p.getWorld().getBlockAt(bx, piedi, bz);
                if (pieno(b)) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    /** Se il giocatore è ancora sopra uno dei blocchi dati, entro tre
     * blocchi d'altezza. */
    private static boolean sopra(final Player p, final List<Block> appoggio) {
        if (appoggio.isEmpty() || p.isFlying() || p.isInsideVehicle()) {
            return false;
        }
        final Location l = p.getLocation();
        for (final Block b : appoggio) {
            // The player must be in the same column as an old footing block and no more than three
            // blocks above it.
            if (b.getWorld() == l.getWorld() && b.getX() == l.getBlockX()
                    && b.getZ() == l.getBlockZ()
                    && l.getY() - b.getY() <= 3.0D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mostra la crepa del blocco, in proporzione al danno, ai giocatori
     * del mondo entro 64 blocchi. Le posizioni dei giocatori si leggono
     * una volta per tick e per mondo.
     */
    private void crepa(final Block b, final long danno) {
        final World w = b.getWorld();
        final int tick = Bukkit.getCurrentTick();
        // Player positions are rebuilt only when the server tick changes. Every crack drawn in the
        // same tick reuses one snapshot per world.
        if (tick != this.tickVedenti) {
            this.vedenti.clear();
            this.tickVedenti = tick;
        }
        final Vedenti vicini = this.vedenti.computeIfAbsent(w, Vedenti::new);
        final double sx = b.getX() + 0.5;
        final double sy = b.getY() + 0.5;
        final double sz = b.getZ() + 0.5;
        Location origine = null;
        // The crack stage is damage over crolloMillis, capped at 0.95 so it never shows a finished
        // break. Passing 0 clears the crack. For example, 1500 ms of 3000 gives 0.5.
        final float fase = Math.min(0.95F, (float) danno / this.crolloMillis);
        for (int i = 0; i < vicini.chi.length; i++) {
            final double x = vicini.pos[i * 3] - sx;
            final double y = vicini.pos[i * 3 + 1] - sy;
            final double z = vicini.pos[i * 3 + 2] - sz;
            // The distance is compared squared, so 64 blocks means 4096, and no square root is
            // needed.
            if (x * x + y * y + z * z > 64.0 * 64.0) {
                continue;
            }
            if (origine == null) {
                origine = b.getLocation();
            }
            vicini.chi[i].sendBlockDamage(origine, fase, sorgente(b));
        }
    }

    /** I giocatori di un mondo e le loro posizioni in un tick. */
    private static final class Vedenti {
        final Player[] chi;
        final double[] pos;

        Vedenti(final World w) {
            // This snapshot of players and positions is used only within one tick.
            this.chi = w.getPlayers().toArray(new Player[0]);
            this.pos = new double[this.chi.length * 3];
            for (int i = 0; i < this.chi.length; i++) {
                final Location l = this.chi[i].getLocation();
                this.pos[i * 3] = l.getX();
                this.pos[i * 3 + 1] = l.getY();
                this.pos[i * 3 + 2] = l.getZ();
            }
        }
    }

    private final java.util.Map<World, Vedenti> vedenti = new HashMap<>();
    /**
     * Starting at -1 makes the first call build the cache.
     */
    private int tickVedenti = -1;
    /**
     * This counter makes the restore queue keys unique.
     */
    private long rimessi;

    /** Un id di sorgente del danno, fisso per ogni blocco. */
    private static int sorgente(final Block b) {
        // This is a fixed base plus a 16-bit hash of the coordinates. The same block always gets
        // the same id, so its crack can be redrawn or cleared on its own.
        return 84213760 + (((b.getX() * 31 + b.getY()) * 31 + b.getZ()) & 0xffff);
    }

    /** Toglie tutte le crepe visibili. */
    private void spegniCrepe() {
        if (!this.crepeAccese) {
            return;
        }
        this.crepeAccese = false;
        this.crepeMostrate = 0L;
        for (final Block b : this.danni.keySet()) {
            this.crepa(b, 0L);
        }
    }

    /** Se il blocco non si può far crollare: area del dio, zona
     * protetta, cassa del dio, indistruttibile o con un tile state. */
    private boolean intoccabile(final Block b) {
        final Location l = b.getLocation();
        return this.plugin.areaDio(l) || Dio.protetta(l)
                || this.plugin.missioni.cassaDelDio(b)
                || b.getType().getHardness() < 0
                || (b.getState(false) instanceof org.bukkit.block.TileState);
    }

    /** Sostituisce il blocco con {@code nuovo} annotandone lo stato di
     * prima, per rimetterlo a fine missione. Un'asse posata torna a chi
     * l'aveva posata. */
    private void togli(final Gioco g, final Block b, final Material nuovo) {
        // A lent plank that collapses is unmarked and goes back to whoever placed it, but only if
        // that player is online and still in the running mission.
        if (b.getType() == Material.OAK_PLANKS && Missioni.segnataAsse(b)) {
            Missioni.segnaAsse(b, false);
            final UUID quuid = g.a.assiPosate.remove(Missioni.pos(b));
            final Player q = quuid == null
                    ? null : org.bukkit.Bukkit.getPlayer(quuid);
            if (q != null && !g.a.finita && g.a.partecipa(quuid)) {
                prestaAssi(g.a, q, 1);
            }
        }
        // Se il blocco l'aveva posato la missione, lo stato di prima è
        // quello annotato allora.
        BlockData prima = b.getBlockData();
        // If the block was placed by a mission, the state saved at placement is taken over and its
        // entry leaves messi. The block is then tracked in one list only, and the earlier state
        // comes back at the end.
        cerca:
        for (final List<Missioni.Posato> pp : g.a.messi.values()) {
            for (int i = 0; i < pp.size(); i++) {
                final Missioni.Posato x = pp.get(i);
                if (x.x() == b.getX() && x.y() == b.getY() && x.z() == b.getZ()
                        && x.mondo() == b.getWorld()) {
                    prima = x.prima();
                    pp.remove(i);
                    break cerca;
                }
            }
        }
        // The new material is recorded with the state before it, so rimettiUno can tell whether
        // the spot still holds what the collapse left.
        this.crollati.computeIfAbsent(g.a, x -> new ArrayList<>())
                .add(new Missioni.Posato(b.getWorld(),
                        b.getX(), b.getY(), b.getZ(), nuovo, prima));
        // The change is made without physics, so neighbours are not updated by it.
        b.setType(nuovo, false);
    }

    /**
     * Rimette i blocchi crollati, in ordine inverso e raggruppati per
     * chunk, quando i chunk sono pronti. Finché non sono rimessi restano
     * in {@link #inRipristino}.
     */
    private void rimetti(final List<Missioni.Posato> caduti) {
        if (caduti.isEmpty()) {
            return;
        }
        final List<Missioni.Posato> daRimettere = new ArrayList<>(caduti);
        // The pending list is kept in an identity set. Its contents shrink as chunks are restored,
        // which would upset a hash-based set, and two lists with equal contents must stay separate
        // entries.
        this.inRipristino.add(daRimettere);
        final java.util.Map<String, List<Missioni.Posato>> perChunk = new HashMap<>();
        // Changes are walked newest first. A block changed more than once is unwound in reverse
        // and ends with the oldest state recorded for it.
        for (int i = caduti.size() - 1; i >= 0; i--) {
            final Missioni.Posato p = caduti.get(i);
            perChunk.computeIfAbsent(p.mondo().getName() + "," + (p.x() >> 4)
                    + "," + (p.z() >> 4), x -> new ArrayList<>()).add(p);
        }
        for (final List<Missioni.Posato> chunk : perChunk.values()) {
            final Missioni.Posato p = chunk.get(0);
            final Runnable posa = () -> this.plugin.pronti.quando(p.mondo(),
                    java.util.Set.of(Pronti.chiave(p.x() >> 4, p.z() >> 4)), true, () -> {
                        for (final Missioni.Posato x : chunk) {
                            rimettiUno(x);
                        }
                        daRimettere.removeAll(chunk);
                        if (daRimettere.isEmpty()) {
                            this.inRipristino.remove(daRimettere);
                        }
                        this.plugin.segnaGenerale();
                    });
            // A disabled plugin cannot schedule tasks, so the restore is queued only while the
            // plugin is enabled.
            if (this.plugin.isEnabled()) {
                // The counter makes every queued key different, so two restores never share a key.
                this.plugin.budget.accoda("crollo:" + this.rimessi++, posa);
            } else {
                // Con il plugin spento si rimette subito.
                posa.run();
            }
        }
    }

    /** I blocchi in attesa di essere rimessi. */
    private final java.util.Set<List<Missioni.Posato>> inRipristino =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Rimette un blocco, solo se lì c'è ancora ciò che vi era stato
     * messo (per l'aria: aria o liquido). */
    private static void rimettiUno(final Missioni.Posato p) {
        final Block b = p.mondo().getBlockAt(p.x(), p.y(), p.z());
        final boolean buco = b.getType().isAir() || b.isLiquid();
        // A block is restored only if the spot still holds what the collapse put there. For air,
        // liquid also counts, since water or lava may have flowed in.
        if ((p.messo() == Material.AIR ? buco : b.getType() == p.messo())) {
            b.setBlockData(p.prima(), false);
        }
    }

    /** I blocchi crollati e quelli in ripristino, una riga ciascuno,
     * da rimettere al prossimo avvio con {@link #rimettiAllAvvio}. */
    List<String> crolliDaSalvare() {
        final List<String> out = new ArrayList<>();
        for (final List<Missioni.Posato> pp
                : new ArrayList<>(this.crollati.values())) {
            for (final Missioni.Posato p : pp) {
                // Each line is world;x;y;z;MATERIAL;blockdata, the format rimettiAllAvvio splits.
                out.add(p.mondo().getName() + ";" + p.x() + ";" + p.y()
                        + ";" + p.z() + ";" + p.messo().name()
                        + ";" + p.prima().getAsString());
            }
        }
        // Blocks still waiting to be restored are saved as well, so a restart between collapse and
        // restore does not lose them.
        for (final List<Missioni.Posato> pp : new ArrayList<>(this.inRipristino)) {
            for (final Missioni.Posato p : pp) {
                out.add(p.mondo().getName() + ";" + p.x() + ";" + p.y()
                        + ";" + p.z() + ";" + p.messo().name()
                        + ";" + p.prima().getAsString());
            }
        }
        return out;
    }

    /** Rimette all'avvio i blocchi salvati da {@link #crolliDaSalvare}. */
    void rimettiAllAvvio(final List<String> righe) {
        // Newest first, as rimetti does, so a block changed twice ends in its oldest state.
        for (int i = righe.size() - 1; i >= 0; i--) {
            final String r = righe.get(i);
            // The limit of six keeps the block data string whole as the last field. A line with
            // fewer fields gets a null world and is skipped.
            final String[] c = r.split(";", 6);
            final World w = c.length == 6 ? org.bukkit.Bukkit.getWorld(c[0]) : null;
            if (w == null) {
                continue;
            }
            // Bad numbers, unknown materials and bad block data all throw
            // IllegalArgumentException, so a malformed line is skipped and the rest still load.
            try {
                rimettiUno(new Missioni.Posato(w, Integer.parseInt(c[1]),
                        Integer.parseInt(c[2]), Integer.parseInt(c[3]),
                        Material.valueOf(c[4]),
                        Bukkit.createBlockData(c[5])));
            } catch (final IllegalArgumentException ignora) {
                // riga non valida: si salta
            }
        }
    }

    // --- phantom ---

    /** Toglie i phantom non più validi e rimette il giocatore come
     * bersaglio. */
    private boolean mostri(final Gioco g, final Player p) {
        // Dead or removed phantoms are dropped from the list.
        g.mostri.removeIf(x -> !x.isValid());
        for (final Phantom ph : g.mostri) {
            if (ph.getTarget() != p) {
                ph.setTarget(p);
            }
        }
        return true;
    }

    /** Dà una spada e uno scudo a chi non li ha. */
    private void arma(final Player p) {
        boolean scudo = false;
        boolean spada = false;
        for (final ItemStack s : p.getInventory().getContents()) {
            if (s != null) {
                // Any sword in the item tag counts as having one.
                scudo |= s.getType() == Material.SHIELD;
                spada |= org.bukkit.Tag.ITEMS_SWORDS.isTagged(s.getType());
            }
        }
        if (!spada) {
            final ItemStack s = new ItemStack(Material.IRON_SWORD);
            s.addEnchantment(Enchantment.SHARPNESS, 1);
            Favori.dai(p, s);
            this.plugin.msgT(p, "airborne.gift-sword");
        }
        if (!scudo) {
            Favori.dai(p, new ItemStack(Material.SHIELD));
            this.plugin.msgT(p, "airborne.gift-shield");
        }
    }

    // --- arco ---

    /** Azzera (o ripristina) velocità e forza del salto con modificatori
     * transitori. */
    private void blocca(final Player p, final boolean fermo) {
        final Object[][] misure = {
                {Attribute.MOVEMENT_SPEED, this.chiaveFermo},
                {Attribute.JUMP_STRENGTH, this.chiaveSalto},
        };
        for (final Object[] m : misure) {
            final AttributeInstance a = p.getAttribute((Attribute) m[0]);
            if (a == null) {
                continue;
            }
            final NamespacedKey k = (NamespacedKey) m[1];
            // The old modifier is removed first, so repeated calls never stack and unlocking only
            // has to remove it.
            a.removeModifier(k);
            if (fermo) {
                // MULTIPLY_SCALAR_1 with -1 multiplies the value by 1 - 1 = 0, so speed and jump
                // drop to zero. A transient modifier is not saved with the player.
                a.addTransientModifier(new org.bukkit.attribute.AttributeModifier(k, -1d,
                        org.bukkit.attribute.AttributeModifier.Operation.MULTIPLY_SCALAR_1));
            }
        }
    }

    /** Presta un arco (se manca) e le frecce (se sono poche), segnati;
     * ciò che non sta nell'inventario cade ai suoi piedi. */
    private void presta(final Gioco g, final Player p) {
        boolean arco = false;
        int frec = 0;
        for (final ItemStack s : p.getInventory().getContents()) {
            if (s != null) {
                if (s.getType() == Material.BOW) {
                    arco = true;
                }
                // All three arrow kinds count toward the minimum, but only plain arrows are lent.
                if (s.getType() == Material.ARROW
                        || s.getType() == Material.SPECTRAL_ARROW
                        || s.getType() == Material.TIPPED_ARROW) {
                    frec += s.getAmount();
                }
            }
        }
        final List<ItemStack> regali = new ArrayList<>();
        if (!arco) {
            regali.add(this.segna(new ItemStack(Material.BOW), p));
        }
        if (frec < this.frecceMinime) {
            regali.add(this.segna(new ItemStack(Material.ARROW, this.frecce), p));
        }
        boolean scartate = false;
        for (final ItemStack s : regali) {
            for (final ItemStack avanzo : p.getInventory().addItem(s).values()) {
                // Leftovers that do not fit are dropped with the player as owner and tracked so
                // they can be removed at the end.
                final Item caduto = p.getWorld().dropItem(p.getLocation(), avanzo);
                caduto.setOwner(p.getUniqueId());
                g.buttati.add(caduto);
                scartate = true;
            }
        }
        if (scartate) {
            this.plugin.erroreT(p, "airborne.bow-full");
        }
    }

    /** Segna l'oggetto come dono per il giocatore, con una riga di lore. */
    private ItemStack segna(final ItemStack s, final Player p) {
        final ItemMeta m = s.getItemMeta();
        m.getPersistentDataContainer().set(this.chiaveDono,
                org.bukkit.persistence.PersistentDataType.STRING, p.getUniqueId().toString());
        // Lore is italic by default, so italic is turned off here.
        m.lore(List.of(net.kyori.adventure.text.Component.text(
                Lang.t(p, "airborne.bow-lore"), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        s.setItemMeta(m);
        return s;
    }

    /** Se l'oggetto è un dono o un'asse prestata. */
    private boolean segnato(final ItemStack s) {
        return this.dono(s, this.chiaveDono) || this.dono(s, this.chiaveAssi);
    }

    /** Se {@code s} porta la chiave data ed è del tipo giusto: assi per
     * {@link #chiaveAssi}, arco o frecce per le altre. */
    private boolean dono(final ItemStack s, final NamespacedKey chiave) {
        if (s == null) {
            return false;
        }
        final Material m = s.getType();
        // The cheap type check comes first. Plank marks count only on oak planks, gift marks only
        // on a bow or plain arrows.
        if (chiave == this.chiaveAssi ? m != Material.OAK_PLANKS
                : m != Material.BOW && m != Material.ARROW) {
            return false;
        }
        return s.hasItemMeta() && s.getPersistentDataContainer().has(chiave,
                org.bukkit.persistence.PersistentDataType.STRING);
    }

    /** Se ci sono archi o assi prestati. */
    private boolean attivi() {
        return this.archi > 0 || !this.assi.isEmpty();
    }

    /** Se l'oggetto prestato va trattenuto. */
    private boolean guardia(final ItemStack s) {
        // Lent planks are always held back. Bow gifts are held back only while some bow trial is
        // running.
        return this.dono(s, this.chiaveAssi)
                || this.archi > 0 && this.dono(s, this.chiaveDono);
    }

    /** Se l'oggetto è un'asse prestata. */
    boolean prestata(final ItemStack s) {
        return this.dono(s, this.chiaveAssi);
    }

    /** Toglie al giocatore gli oggetti con la chiave data: inventario,
     * cursore e griglia di crafting aperta. */
    private void riprendi(final Player p, final NamespacedKey chiave) {
        final org.bukkit.inventory.PlayerInventory inv = p.getInventory();
        final ItemStack[] slot = inv.getContents();
        for (int i = 0; i < slot.length; i++) {
            if (this.dono(slot[i], chiave)) {
                inv.setItem(i, null);
            }
        }
        if (this.dono(p.getItemOnCursor(), chiave)) {
            p.setItemOnCursor(null);
        }
        // When the player's own inventory is open, its crafting grid is also cleared of marked
        // items.
        if (p.getOpenInventory().getTopInventory() instanceof
                org.bukkit.inventory.CraftingInventory crafting) {
            final ItemStack[] grid = crafting.getMatrix();
            boolean tolto = false;
            for (int i = 0; i < grid.length; i++) {
                if (this.dono(grid[i], chiave)) {
                    grid[i] = null;
                    tolto = true;
                }
            }
            if (tolto) {
                crafting.setMatrix(grid);
            }
        }
    }

    // --- assi ---

    /** Presta {@code pezzi} assi segnate al giocatore per la missione;
     * ciò che non sta nell'inventario cade ai suoi piedi. */
    void prestaAssi(final Missioni.Attiva a, final Player p,
                    final int pezzi) {
        final ItemStack s = new ItemStack(Material.OAK_PLANKS, pezzi);
        final ItemMeta m = s.getItemMeta();
        m.getPersistentDataContainer().set(this.chiaveAssi,
                org.bukkit.persistence.PersistentDataType.STRING, p.getUniqueId().toString());
        m.lore(List.of(net.kyori.adventure.text.Component.text(
                Lang.t(p, "airborne.planks-lore"), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        s.setItemMeta(m);
        // The loan is tied to this mission, replacing any earlier one.
        this.assi.put(p.getUniqueId(), a);
        for (final ItemStack avanzo : p.getInventory().addItem(s).values()) {
            final Item caduto = p.getWorld().dropItem(p.getLocation(), avanzo);
            caduto.setOwner(p.getUniqueId());
            this.assiATerra.computeIfAbsent(p.getUniqueId(), x -> new ArrayList<>()).add(caduto);
        }
    }

    /** Ritira le assi prestate, anche quelle a terra. */
    private void togliAssi(final UUID id) {
        // Without an active loan, nothing is taken, not even planks on the ground.
        if (this.assi.remove(id) == null) {
            return;
        }
        final List<Item> pp = this.assiATerra.remove(id);
        if (pp != null) {
            for (final Item p : pp) {
                p.remove();
            }
        }
        final Player p = org.bukkit.Bukkit.getPlayer(id);
        if (p != null) {
            this.riprendi(p, this.chiaveAssi);
        }
    }

    /** Una freccia sparita o in volo da troppo si perde: si rende la
     * munizione. */
    private boolean arco(final Gioco g, final Player p, final long ora) {
        // An arrow that is no longer valid, or that has flown for frecciaMillis, counts as lost
        // and its ammunition is refunded.
        if (g.freccia != null && (!g.freccia.isValid() || ora - g.frecciaDa >= this.frecciaMillis)) {
            g.freccia.remove();
            g.freccia = null;
            this.rendi(g, p);
            this.plugin.msgT(p, "airborne.arrow-lost");
        }
        return true;
    }

    /** Rende la munizione dell'ultimo tiro. */
    private void rendi(final Gioco g, final Player p) {
        if (g.frecciaResa != null) {
            Favori.dai(p, g.frecciaResa);
        }
        g.frecciaResa = null;
    }

    /** Durante l'arco non ci si sposta in orizzontale e non si sale;
     * si può girare la testa. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onPasso(final PlayerMoveEvent e) {
        if (this.archi == 0) {
            return;
        }
        final Location dal = e.getFrom();
        final Location al = e.getTo();
        // Moves under a thousandth of a block in X and Z that do not rise, such as turning the
        // head or falling straight down, pass unchanged.
        if (Math.abs(dal.getX() - al.getX()) < 1.0E-3D
                && Math.abs(dal.getZ() - al.getZ()) < 1.0E-3D && al.getY() <= dal.getY()) {
            return;
        }
        final Gioco g = this.giochi.get(e.getPlayer().getUniqueId());
        if (g == null || !g.ha(Regole.Prova.ARCO)) {
            return;
        }
        // The target keeps the old X and Z and the lower of the two heights. The player can fall
        // but never rise, and keeps the new look direction.
        final Location dritto = dal.clone();
        dritto.setY(Math.min(dal.getY(), al.getY()));
        dritto.setYaw(al.getYaw());
        dritto.setPitch(al.getPitch());
        e.setTo(dritto);
    }

    /** Una freccia alla volta; si annota la munizione da rendere. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTiro(final EntityShootBowEvent e) {
        if (this.archi == 0 || !(e.getEntity() instanceof Player p)
                || !(e.getProjectile() instanceof AbstractArrow f)) {
            return;
        }
        final Gioco g = this.giochi.get(p.getUniqueId());
        if (g == null || !g.ha(Regole.Prova.ARCO)) {
            return;
        }
        // While the previous arrow is still valid, a new shot is cancelled.
        if (g.freccia != null && g.freccia.isValid()) {
            e.setCancelled(true);
            this.plugin.erroreT(p, "airborne.arrow-wait");
            return;
        }
        g.freccia = f;
        g.frecciaDa = System.currentTimeMillis();
        // Pickup is disallowed, so a flown arrow cannot be collected to give extra ammunition.
        f.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        // Si rende solo una munizione davvero consumata.
        final ItemStack munizione = e.getConsumable();
        // One unit is refunded only when the bow really consumed one. No refund is kept when
        // nothing was consumed.
        if (e.shouldConsumeItem() && munizione != null && !munizione.getType().isAir()) {
            g.frecciaResa = munizione.clone();
            g.frecciaResa.setAmount(1);
        } else {
            g.frecciaResa = null;
        }
    }

    /**
     * Dove arriva la freccia: un'entità o la meta rendono la freccia;
     * l'acqua o il terreno fanno perdere; altrimenti il giocatore viene
     * portato sopra il blocco colpito, se c'è spazio.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onColpo(final ProjectileHitEvent e) {
        // This handler does not skip cancelled events. Only the tracked arrow of a player with a
        // game is handled.
        if (this.archi == 0 || !(e.getEntity() instanceof AbstractArrow f)
                || !(f.getShooter() instanceof Player p)) {
            return;
        }
        final Gioco g = this.giochi.get(p.getUniqueId());
        if (g == null || g.freccia != f) {
            return;
        }
        // The checks run in order: mob or no block gives a refund, water loses, a goal block gives
        // a refund, terrain loses, no room gives a refund, and anything else teleports.
        e.setCancelled(true);
        g.freccia = null;
        f.remove();
        if (e.getHitEntity() != null || e.getHitBlock() == null) {
            this.rendi(g, p);
            this.plugin.msgT(p, "airborne.arrow-mob");
            return;
        }
        final Block b = e.getHitBlock();
        // The block on the struck face is where the arrow stopped. Water there counts as a water
        // hit even when the struck block is dry.
        final Block dentro = e.getHitBlockFace() == null ? b
                : b.getRelative(e.getHitBlockFace());
        if (f.isInWater() || b.isLiquid() || dentro.isLiquid()) {
            this.perde(g, p, "airborne.lost-arrow-water");
            return;
        }
        if (meta(b)) {
            this.rendi(g, p);
            this.plugin.erroreT(p, "airborne.arrow-emerald");
            return;
        }
        if (Regole.terreno(b.getType().name())) {
            this.perde(g, p, "airborne.lost-arrow-ground");
            return;
        }
        final Location punto = sopra(b);
        if (punto == null) {
            this.rendi(g, p);
            this.plugin.msgT(p, "airborne.arrow-no-room");
            return;
        }
        // A successful move spends the arrow, so nothing is refunded.
        g.frecciaResa = null;
        final Location l = p.getLocation();
        punto.setYaw(l.getYaw());
        punto.setPitch(l.getPitch());
        // Fall distance is zeroed so the teleport does not bring along fall damage taken in
        // flight.
        p.setFallDistance(0F);
        p.teleport(punto);
        p.playSound(punto, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8F, 1.2F);
    }

    /** Se il blocco fa parte di una meta (smeraldo o colonna del dio). */
    private boolean meta(final Block b) {
        // Only blocks that are also chests of the god count as a goal.
        return (b.getType() == Material.EMERALD_BLOCK || b.getType() == COLONNA)
                && this.plugin.missioni.cassaDelDio(b);
    }

    /** Il primo posto sopra il blocco, entro quattro, con due blocchi
     * liberi per starci; null se non c'è. */
    private static Location sopra(final Block b) {
        // The first spot from one to four blocks above with room for feet and head is used. A hit
        // on y 70 tries 71 to 74.
        for (int y = 1; y <= 4; y++) {
            final Block piede = b.getRelative(0, y, 0);
            final Block testa = piede.getRelative(BlockFace.UP);
            if (pieno(piede) || piede.isLiquid()
                    || pieno(testa) || testa.isLiquid()) {
                continue;
            }
            return piede.getLocation().add(0.5D, 0, 0.5D);
        }
        return null;
    }

    /**
     * Quanti bersagli validi (blocchi pieni che non sono terreno né
     * meta) ci sono entro il raggio, campionando ogni tre blocchi da sei
     * sopra a dieci sotto i piedi. Si ferma a tre.
     */
    private int bersagli(final Gioco g, final Player p) {
        final Location centro = p.getLocation();
        final World w = centro.getWorld();
        final int r = this.pedanaRaggio;
        int conta = 0;
        for (int x = -r; x <= r; x += 3) {
            for (int z = -r; z <= r; z += 3) {
                // Sample points outside the circle are skipped, and so is the point under the
                // player.
                if (x * x + z * z > r * r || Math.abs(x) <= 1 && Math.abs(z) <= 1) {
                    continue;
                }
                final int bx = centro.getBlockX() + x;
                final int bz = centro.getBlockZ() + z;
                if (!w.isChunkLoaded(bx >> 4, bz >> 4)) {
                    continue;
                }
                // From six above to ten below the feet, the first full block decides the column.
                // Liquid ends the column without a target.
                for (int y = centro.getBlockY() + 6; y >= centro.getBlockY() - 10; y--) {
                    final Block b = w.getBlockAt(bx, y, bz);
                    if (b.isLiquid()) {
                        break;
                    }
                    if (!pieno(b)) {
                        continue;
                    }
                    if (!Regole.terreno(b.getType().name()) && !meta(b)) {
                        conta++;
                    }
                    break;
                }
                // Counting stops at three because the caller only needs to know if there are
                // fewer.
                if (conta >= 3) {
                    return conta;
                }
            }
        }
        return conta;
    }

    /** Una pedana di tre per tre a dieci blocchi, sotto il livello dei
     * piedi: verso la meta se è nello stesso mondo, altrimenti in una
     * direzione a caso; si provano otto direzioni. */
    private void pedana(final Gioco g, final Player p) {
        final Location l = p.getLocation();
        final Location meta = g.a.mete.getOrDefault(g.id, g.a.punto);
        final double dir = meta != null && meta.getWorld() == l.getWorld()
                ? Math.atan2(meta.getZ() - l.getZ(), meta.getX() - l.getX())
                : this.random.nextDouble() * Math.PI * 2D;
        // The platform is laid at the level just under the feet.
        final int qy = l.getBlockY() - 1;
        for (int tentativo = 0; tentativo < 8; tentativo++) {
            // Eight tries 45° apart start from the goal's direction. If none has nine free blocks,
            // nothing is placed.
            final double ang = dir + tentativo * Math.PI / 4D;
            final int cx = l.getBlockX() + (int) Math.round(Math.cos(ang) * 10D);
            final int cz = l.getBlockZ() + (int) Math.round(Math.sin(ang) * 10D);
            if (!l.getWorld().isChunkLoaded(cx >> 4, cz >> 4)) {
                continue;
            }
            final List<Location> piano = new ArrayList<>();
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    final Location q = new Location(l.getWorld(), cx + x, qy, cz + z);
                    if (libero(q) && !this.plugin.areaDio(q) && !Dio.protetta(q)) {
                        piano.add(q);
                    }
                }
            }
            // Solo se tutti e nove i blocchi sono liberi.
            if (piano.size() < 9) {
                continue;
            }
            for (final Location q : piano) {
                this.plugin.missioni.posa(q, RUDERE);
                g.a.blocchiDio.add(q);
            }
            this.plugin.msgT(p, "airborne.platform");
            return;
        }
    }

    // --- sguardo ---

    /**
     * Fa comparire a intervalli un blocco d'oro da fissare entro la
     * finestra; se la finestra scade, è un fallo.
     */
    private boolean sguardo(final Gioco g, final Player p, final long ora) {
        // An open window that has expired removes the block and counts a fault.
        if (g.oro != null && ora >= g.oroFine) {
            this.togliOro(g);
            return this.fallito(g, p, "airborne.gaze-failed", ++g.falliOro);
        }
        if (g.oro == null && ora >= g.prossimoOro) {
            if (this.piazzaOro(g, p)) {
                g.oroDa = ora;
                g.oroFine = ora + this.sguardoFinestraMillis;
                g.guardato = 0;
                g.prossimoOro = ora + this.sguardoOgniMillis;
                this.plugin.titolo(p, false, Lang.t(p, "airborne.gaze-title"),
                        Lang.t(p, "airborne.gaze-subtitle",
                                "seconds", this.sguardoMillis / 1000L));
            } else {
                // Nessun posto: si riprova fra cinque secondi.
                g.prossimoOro = ora + 5_000L;
            }
        }
        if (g.oro != null) {
            final Location centro = g.oro.clone().add(0.5D, 0.5D, 0.5D);
            p.spawnParticle(Particle.END_ROD, centro, 8, 0.6D, 0.6D, 0.6D, 0.01D);
            p.playSound(centro, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0F, 1.5F);
        }
        return true;
    }

    /** Posa il blocco d'oro in un punto d'aria a distanza dagli occhi,
     * visibile senza blocchi in mezzo; dodici tentativi. */
    private boolean piazzaOro(final Gioco g, final Player p) {
        final Location occhi = p.getEyeLocation();
        for (int tentativo = 0; tentativo < 12; tentativo++) {
            final double ang = this.random.nextDouble() * Math.PI * 2D;
            // The distance is from sguardoMin to sguardoMax inclusive, and the height is from two
            // below to three above eye level.
            final int raggio = this.sguardoMin
                    + this.random.nextInt(this.sguardoMax - this.sguardoMin + 1);
            final Location l = new Location(occhi.getWorld(),
                    Math.floor(occhi.getX() + Math.cos(ang) * raggio),
                    Math.floor(occhi.getY()) + this.random.nextInt(6) - 2D,
                    Math.floor(occhi.getZ() + Math.sin(ang) * raggio));
            if (!l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4)
                    || !l.getBlock().getType().isAir()
                    || this.plugin.areaDio(l) || Dio.protetta(l)) {
                continue;
            }
            final Vector verso = l.clone().add(0.5D, 0.5D, 0.5D).toVector()
                    .subtract(occhi.toVector());
            // With passable blocks ignored and fluids never hit, any block hit on the way means
            // the spot cannot be seen.
            final org.bukkit.util.RayTraceResult via = occhi.getWorld().rayTraceBlocks(occhi,
                    verso.clone().normalize(), verso.length(),
                    org.bukkit.FluidCollisionMode.NEVER, true);
            if (via != null && via.getHitBlock() != null) {
                continue;
            }
            this.plugin.missioni.posa(l, ORO);
            g.oro = l;
            return true;
        }
        return false;
    }

    /** Toglie il blocco d'oro. */
    private void togliOro(final Gioco g) {
        if (g.oro != null) {
            this.plugin.missioni.togliDelDio(g.oro);
        }
        g.oro = null;
    }

    /** Conta il tempo passato a fissare il blocco d'oro: quattro tick a
     * ogni chiamata in cui lo si guarda senza ostacoli. */
    void occhi() {
        if (this.sguardi == 0) {
            return;
        }
        for (final Gioco g : new ArrayList<>(this.giochi.values())) {
            if (g.oro == null) {
                continue;
            }
            final Player p = org.bukkit.Bukkit.getPlayer(g.id);
            // A player who is offline or in another world gains no gaze time.
            if (p == null || p.getWorld() != g.oro.getWorld()) {
                continue;
            }
            final Location occhi = p.getEyeLocation();
            final Location gemma = g.oro.clone().add(0.5D, 0.5D, 0.5D);
            final Vector dir = occhi.getDirection();
            if (!Regole.guarda(occhi.getX(), occhi.getY(), occhi.getZ(),
                    dir.getX(), dir.getY(), dir.getZ(),
                    gemma.getX(), gemma.getY(), gemma.getZ(),
                    this.sguardoGradi)) {
                continue;
            }
            // Il primo blocco sulla linea dello sguardo dev'essere l'oro.
            final Vector verso = gemma.toVector().subtract(occhi.toVector());
            final org.bukkit.util.RayTraceResult via = occhi.getWorld().rayTraceBlocks(occhi,
                    verso.clone().normalize(), verso.length() + 1.0D,
                    org.bukkit.FluidCollisionMode.NEVER, true);
            if (via == null || via.getHitBlock() == null
                    || !via.getHitBlock().getLocation().equals(g.oro.getBlock().getLocation())) {
                continue;
            }
            // Each call counts four ticks of 50 ms. With sguardoMillis 2000, 40 ticks or ten calls
            // of steady gaze are needed.
            g.guardato += 4;
            if (g.guardato * 50L >= this.sguardoMillis) {
                if (SONDA) {
                    this.plugin.getLogger().info("sonda sguardo " + p.getName()
                            + ": fatto");
                }
                // Completing the gaze removes the block without a fault. The next appearance is
                // already set by sguardo().
                this.togliOro(g);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.6F);
                p.sendActionBar(net.kyori.adventure.text.Component
                        .text(Lang.t(p, "airborne.gaze-done"),
                                net.kyori.adventure.text.format.NamedTextColor.GREEN));
            } else {
                p.sendActionBar(net.kyori.adventure.text.Component
                        .text(Lang.t(p, "airborne.gaze-bar",
                                "percent", Math.min(99L, g.guardato * 50L * 100L / this.sguardoMillis)),
                                net.kyori.adventure.text.format.NamedTextColor.GOLD));
            }
        }
    }

    // --- cartello ---

    /** Posa un sostegno e sopra un cartello rivolto al giocatore, a
     * distanza; sedici tentativi. */
    private boolean piazzaCartello(final Gioco g, final Player p) {
        final Location qui = p.getLocation();
        for (int tentativo = 0; tentativo < 16; tentativo++) {
            final double ang = this.random.nextDouble() * Math.PI * 2D;
            final int raggio = this.cartelloMin
                    + this.random.nextInt(this.cartelloMax - this.cartelloMin + 1);
            // The support stands zero to two blocks above the feet. Both it and the block above,
            // for the sign, must be free.
            final Location piede = new Location(qui.getWorld(),
                    Math.floor(qui.getX() + Math.cos(ang) * raggio),
                    qui.getBlockY() + this.random.nextInt(3),
                    Math.floor(qui.getZ() + Math.sin(ang) * raggio));
            final Location cartello = piede.clone().add(0, 1, 0);
            if (!qui.getWorld().isChunkLoaded(piede.getBlockX() >> 4, piede.getBlockZ() >> 4)
                    || !libero(piede) || !libero(cartello)
                    || this.plugin.areaDio(piede) || Dio.protetta(piede)) {
                continue;
            }
            this.plugin.missioni.posa(piede, RUDERE);
            this.plugin.missioni.posa(cartello, CARTELLO);
            final Block blocco = cartello.getBlock();
            if (blocco.getBlockData() instanceof org.bukkit.block.data.type.Sign dati) {
                dati.setRotation(verso(piede, qui));
                blocco.setBlockData(dati, false);
            }
            if (blocco.getState(false) instanceof org.bukkit.block.Sign stato) {
                final org.bukkit.block.sign.SignSide fronte = stato.getSide(org.bukkit.block.sign.Side.FRONT);
                fronte.line(1, net.kyori.adventure.text.Component
                        .text(Lang.t(p, "airborne.sign-line1"),
                                net.kyori.adventure.text.format.NamedTextColor.DARK_RED)
                        .decorate(TextDecoration.BOLD));
                fronte.line(2, net.kyori.adventure.text.Component
                        .text(Lang.t(p, "airborne.sign-line2"),
                                net.kyori.adventure.text.format.NamedTextColor.BLACK));
                // Cerato: non si modifica.
                fronte.setGlowingText(true);
                // Wax stops players from editing the text.
                stato.setWaxed(true);
                // A forced update without physics writes the text and wax even though the block
                // data was just changed.
                stato.update(true, false);
            }
            g.sostegno = piede;
            g.cartello = cartello;
            return true;
        }
        return false;
    }

    /** La rotazione a passi di 22,5° dal cartello verso il giocatore. */
    private static BlockFace verso(final Location piede, final Location occhi) {
        final BlockFace[] vento = {BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST,
                BlockFace.SOUTH_WEST, BlockFace.WEST_SOUTH_WEST,
                BlockFace.WEST, BlockFace.WEST_NORTH_WEST,
                BlockFace.NORTH_WEST, BlockFace.NORTH_NORTH_WEST,
                BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST,
                BlockFace.NORTH_EAST, BlockFace.EAST_NORTH_EAST,
                BlockFace.EAST, BlockFace.EAST_SOUTH_EAST,
                BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST};
        // atan2(-dx, dz) gives an angle where 0° points south and 90° west, the order of the
        // table. A player due east of the sign gives -90°, which is 270°, index 12, EAST.
        final double ang = Math.toDegrees(Math.atan2(-(occhi.getX() - piede.getX()),
                occhi.getZ() - piede.getZ()));
        // Adding 360 before the modulo keeps negative angles positive. The last % 16 folds 360°
        // back to SOUTH.
        return vento[(int) Math.round(((ang % 360 + 360) % 360) / 22.5) % 16];
    }

    /** Indica il cartello finché c'è; allo scadere è un fallo. */
    private boolean cartello(final Gioco g, final Player p, final long ora) {
        if (g.cartello == null) {
            return true;
        }
        if (ora >= g.cartelloFine) {
            this.togliCartello(g);
            return this.fallito(g, p, "airborne.sign-failed", ++g.falliCartello);
        }
        final Location cartello = g.cartello.clone().add(0.5D, 0.6D, 0.5D);
        p.spawnParticle(Particle.HAPPY_VILLAGER, cartello, 6, 0.3D, 0.3D, 0.3D, 0.0D);
        p.sendActionBar(net.kyori.adventure.text.Component
                .text(Lang.t(p, "airborne.sign-bar",
                        "seconds", (g.cartelloFine - ora + 999L) / 1000L),
                        net.kyori.adventure.text.format.NamedTextColor.YELLOW));
        return true;
    }

    /** Toglie cartello e sostegno. */
    private void togliCartello(final Gioco g) {
        if (g.cartello != null) {
            this.plugin.missioni.togliDelDio(g.cartello);
        }
        if (g.sostegno != null) {
            this.plugin.missioni.togliDelDio(g.sostegno);
        }
        g.cartello = null;
        g.sostegno = null;
    }

    /** Cartello e sostegno non si rompono; il cartello lo toglie solo
     * il suo giocatore, a mani nude, e così supera la prova. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCartello(final org.bukkit.event.block.BlockBreakEvent e) {
        if (this.giochi.isEmpty()) {
            return;
        }
        // Only sign or support types are looked at, before going through the games.
        if (e.getBlock().getType() != CARTELLO && e.getBlock().getType() != RUDERE) {
            return;
        }
        final Location questo = e.getBlock().getLocation();
        for (final Gioco g : this.giochi.values()) {
            if (g.cartello == null) {
                continue;
            }
            if (!questo.equals(g.cartello) && !questo.equals(g.sostegno)) {
                continue;
            }
            // Breaking a sign or its support is always cancelled. Clearing the trial only removes
            // the blocks through togliCartello.
            e.setCancelled(true);
            final Player p = e.getPlayer();
            if (!questo.equals(g.cartello)) {
                return;
            }
            if (!p.getUniqueId().equals(g.id)) {
                this.plugin.erroreT(p, "airborne.sign-not-yours");
                return;
            }
            // Only a bare main hand clears the sign.
            if (!p.getInventory().getItemInMainHand().getType().isAir()) {
                this.plugin.erroreT(p, "airborne.sign-bare-hands");
                return;
            }
            this.togliCartello(g);
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.4F);
            this.plugin.msgT(p, "airborne.sign-done");
            return;
        }
    }

    // --- gli oggetti prestati non escono dalle mani ---

    /** Gli oggetti prestati non si buttano. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onButta(final PlayerDropItemEvent e) {
        if (!this.guardia(e.getItemDrop().getItemStack())) {
            return;
        }
        e.setCancelled(true);
        this.plugin.erroreT(e.getPlayer(), "airborne.bow-keep");
    }

    /** Gli oggetti prestati si spostano solo dentro il proprio
     * inventario, senza altri inventari aperti, e mai in un sacchetto
     * o fuori. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClic(final InventoryClickEvent e) {
        // Number-key swaps and off-hand swaps bring a lent item into the click, so they are
        // checked too.
        final ItemStack numero = e.getClick() == ClickType.NUMBER_KEY && e.getHotbarButton() >= 0
                ? e.getWhoClicked().getInventory().getItem(e.getHotbarButton()) : null;
        if (!this.guardia(e.getCurrentItem()) && !this.guardia(e.getCursor()) && !this.guardia(numero)
                && (e.getClick() != ClickType.SWAP_OFFHAND
                || !this.guardia(e.getWhoClicked().getInventory().getItemInOffHand()))) {
            return;
        }
        // Moves are allowed only in the player's own inventory view, with the click inside the
        // player's inventory.
        final boolean propria = e.getView().getTopInventory().getType() == InventoryType.CRAFTING
                && e.getClickedInventory() == e.getWhoClicked().getInventory();
        final boolean sacchetto = isSacchetto(e.getCurrentItem()) || isSacchetto(e.getCursor());
        // Bundles and every drop action are refused even inside the player's own inventory.
        if (!propria || sacchetto || e.getAction().name().startsWith("DROP")
                || e.getAction() == InventoryAction.HOTBAR_SWAP && !propria) {
            e.setCancelled(true);
            if (e.getWhoClicked() instanceof Player p) {
                this.plugin.erroreT(p, "airborne.bow-keep");
            }
        }
    }

    /** Se l'oggetto è un sacchetto di qualsiasi colore. */
    private static boolean isSacchetto(final ItemStack s) {
        return s != null && s.getType().name().endsWith("BUNDLE");
    }

    /** Gli oggetti prestati non si trascinano nell'inventario di sopra. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrascina(final InventoryDragEvent e) {
        if (!this.guardia(e.getOldCursor())) {
            return;
        }
        final int alto = e.getView().getTopInventory().getSize();
        for (final int slot : e.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the top inventory.
            if (slot < alto) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /** Con un oggetto prestato in mano non si interagisce con le
     * entità (cornici e simili). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCornice(final PlayerInteractEntityEvent e) {
        if (this.guardia(e.getPlayer().getInventory().getItem(e.getHand()))) {
            e.setCancelled(true);
        }
    }

    /** Gli oggetti prestati non vanno sui manichini. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onManichino(final PlayerArmorStandManipulateEvent e) {
        if (this.guardia(e.getPlayerItem())) {
            e.setCancelled(true);
        }
    }

    /** Gli oggetti prestati non vanno nei vasi; con uno in barra non si
     * usano gli scaffali. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVaso(final PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) {
            return;
        }
        final Material tipo = e.getClickedBlock().getType();
        if (tipo == Material.DECORATED_POT) {
            if (this.guardia(e.getItem())) {
                e.setCancelled(true);
            }
        } else if (tipo.name().endsWith("_SHELF")) {
            // A shelf cannot be used while any hotbar slot, 0 to 8, holds a lent item.
            for (int i = 0; i < 9; i++) {
                if (this.guardia(e.getPlayer().getInventory().getItem(i))) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
    }

    /** Con oggetti prestati nella griglia non si fabbrica nulla. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCrafting(final PrepareItemCraftEvent e) {
        final ItemStack[] griglia = e.getInventory().getMatrix();
        for (final ItemStack s : griglia) {
            if (this.guardia(s)) {
                // With a lent item in the grid, the result is removed so nothing can be crafted.
                e.getInventory().setResult(null);
                return;
            }
        }
    }

    /** Le assi si posano solo durante la propria missione; altrimenti
     * vengono ritirate. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPosaFuori(final BlockPlaceEvent e) {
        if (!this.dono(e.getItemInHand(), this.chiaveAssi)) {
            return;
        }
        final UUID id = e.getPlayer().getUniqueId();
        final Missioni.Attiva a = this.assi.get(id);
        // Planks can be placed only while their mission runs, the player takes part, and it is
        // still that player's current mission.
        if (a != null && !a.finita && a.partecipa(id) && this.plugin.missioni.mia(id) == a) {
            return;
        }
        e.setCancelled(true);
        this.togliAssi(id);
        this.riprendi(e.getPlayer(), this.chiaveAssi);
    }

    /** Gli oggetti prestati non passano fra inventari (tramogge e
     * simili). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onSposta(final InventoryMoveItemEvent e) {
        final ItemStack s = e.getItem();
        // Controllo rapido: senza archi in corso contano solo le assi.
        if (s.getType() != Material.OAK_PLANKS && this.archi == 0) {
            return;
        }
        if (!this.guardia(s)) {
            return;
        }
        e.setCancelled(true);
    }

    /**
     * Un oggetto prestato lo raccoglie solo il suo proprietario. Le assi
     * di chi non ha più un prestito attivo spariscono.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRaccolta(final EntityPickupItemEvent e) {
        final ItemStack s = e.getItem().getItemStack();
        if (!this.guardia(s)) {
            return;
        }
        if (this.dono(s, this.chiaveAssi)) {
            final String da = s.getItemMeta().getPersistentDataContainer()
                    .get(this.chiaveAssi, org.bukkit.persistence.PersistentDataType.STRING);
            boolean suo;
            try {
                // A mark that is not a valid uuid, or whose owner has no active loan, makes the
                // planks vanish.
                suo = da != null && this.assi.containsKey(UUID.fromString(da));
            } catch (final IllegalArgumentException fuori) {
                // Uuid non valido.
                suo = false;
            }
            if (!suo) {
                e.setCancelled(true);
                e.getItem().remove();
                return;
            }
        }
        final PersistentDataContainer pdc = s.getItemMeta().getPersistentDataContainer();
        final String a = pdc.has(this.chiaveDono,
                org.bukkit.persistence.PersistentDataType.STRING)
                ? pdc.get(this.chiaveDono, org.bukkit.persistence.PersistentDataType.STRING)
                : pdc.get(this.chiaveAssi, org.bukkit.persistence.PersistentDataType.STRING);
        // Only the entity whose uuid is in the mark may pick the item up. A mob is also refused.
        if (!e.getEntity().getUniqueId().toString().equals(a)) {
            e.setCancelled(true);
        }
    }

    /** Le tramogge non raccolgono oggetti prestati. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTramoggia(final InventoryPickupItemEvent e) {
        if (this.guardia(e.getItem().getItemStack())) {
            e.setCancelled(true);
        }
    }

    /** Alla morte gli oggetti prestati non cadono. */
    @EventHandler(priority = EventPriority.LOW)
    public void onMorte(final PlayerDeathEvent e) {
        // Lent items are removed from the drops so they do not spill on death.
        e.getDrops().removeIf(this::guardia);
    }

    /** Chi esce chiude le sue prove. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(final org.bukkit.event.player.PlayerQuitEvent e) {
        if (this.giochi.containsKey(e.getPlayer().getUniqueId())) {
            this.fine(e.getPlayer().getUniqueId());
        }
    }

    /** I phantom evocati mirano solo al loro giocatore. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMiraPhantom(final org.bukkit.event.entity.EntityTargetLivingEntityEvent e) {
        if (this.giochi.isEmpty() || e.getTarget() == null
                || e.getEntityType() != EntityType.PHANTOM) {
            return;
        }
        final String a = e.getEntity().getPersistentDataContainer()
                .get(this.chiaveMostro, org.bukkit.persistence.PersistentDataType.STRING);
        // Only tagged phantoms are limited to their own player. Other phantoms target freely.
        if (a != null && !a.equals(e.getTarget().getUniqueId().toString())) {
            e.setCancelled(true);
        }
    }

    /**
     * All'ingresso si ritirano i doni rimasti e le assi senza prestito
     * attivo. Chi è in una missione «sospesi» in corso, già avvisato e
     * senza assi, riceve le assi che gli mancano per arrivare a 64,
     * contando quelle già posate.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(final org.bukkit.event.player.PlayerJoinEvent e) {
        final Player p = e.getPlayer();
        // Bow gifts left from an earlier session are always taken back on join. Planks are taken
        // back only if there is no active loan.
        this.riprendi(p, this.chiaveDono);
        if (!this.assi.containsKey(p.getUniqueId())) {
            this.riprendi(p, this.chiaveAssi);
        }
        final Missioni.Attiva a = this.plugin.missioni.mia(p.getUniqueId());
        // Players carrying this data key get no planks.
        final boolean aTerra = p.getPersistentDataContainer().has(NamespacedKey.fromString("assedio:a-terra"));
        if (a != null && a.tipo == Regole.Missione.SOSPESO && !a.finita
                && a.avvisati.contains(p.getUniqueId())
                && !this.assi.containsKey(p.getUniqueId())
                && !aTerra) {
            final int posate = (int) a.assiPosate.values().stream()
                    .filter(p.getUniqueId()::equals).count();
            // Planks already placed in this mission count toward 64: with 20 placed, 44 are given.
            final int mancano = Math.max(0, 64 - posate);
            // The loan is made on the next tick, after the join, once the player and mission have
            // been checked again.
            org.bukkit.Bukkit.getScheduler().runTask(this.plugin, () -> {
                if (p.isOnline() && !a.finita && a.partecipa(p.getUniqueId())
                        && mancano > 0) {
                    this.prestaAssi(a, p, mancano);
                }
            });
        }
    }
}
