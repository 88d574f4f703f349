/*
 * Integration tests of the airborne mission on the test server: starting it, winning on the goal,
 * losing on the ground or at timeout, the collapse, arc and phantom trials, lent planks, ruins and
 * every refused start. accendi writes the config and the Zeus cult (altar at 200 64 0, goal ring
 * 70 to 80) before enabling, and avvia starts the mission from the console. Instead of waiting,
 * tests move time by subtracting from a.inizio or crolloUltimo and then call missioni.tick or
 * sospesi.crolli directly, so the order of those calls is the order of events.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Giocatore;
import standin.Mondo;
import standin.Server;

class MissioniTest {

    /**
     * Zeroes both waits, so pushing the start back a few seconds is enough for the trials to begin
     * on the next tick.
     */
    private static final String SUBITO = "  airborne-grace-seconds: 0\n  gathering-seconds: 0\n";
    /**
     * Only the collapse trial: a block breaks after one second underfoot and takes two blocks
     * below it.
     */
    private static final String CROLLO = SUBITO
            + "  airborne-trials: [CROLLO]\n  airborne-crumble-seconds: 1\n  airborne-crumble-depth: 2\n";

    @TempDir File dir;
    Banco b;
    Server s;
    Dio plugin;
    Mondo w;

    /** La meta sorge con il suo smeraldo, ognuno ha 64 assi prestate; chi è lontano parte da lì, non con la meta sull'acqua, gli altri in chiesa. */
    @Test
    void missioneParte() throws IOException {
        accendi("", "Anna", "Bruno", "Carla");
        Giocatore anna = s.entra("Anna"), bruno = s.entra("Bruno"), carla = s.entra("Carla");
        // Bruno and Carla are moved far from the altar so they start from where they stand.
        bruno.teleport(new Location(w, -300.5, 65, 0.5));
        carla.teleport(new Location(w, -300.5, 65, 300.5));
        // Water covers every block at least 68 from Carla's column (-301, 300) within an 82-block
        // square, so any goal 70 to 80 blocks from her would sit on water and she gets none.
        for (int x = -82; x <= 82; x++)
            for (int z = -82; z <= 82; z++)
                if (Math.hypot(x, z) >= 68) w.getBlockAt(-301 + x, 64, 300 + z).setType(Material.WATER, false);
        s.tick(1);
        Missioni.Attiva a = avvia();
        Block meta = a.punto.getBlock();
        assertEquals(Material.EMERALD_BLOCK, meta.getType());
        assertEquals(68, meta.getY());
        assertEquals(Sospesi.COLONNA, meta.getRelative(0, -3, 0).getType());
        // The distance from the altar (200, 0) must fall inside the configured ring.
        double d = Math.hypot(meta.getX() - 200, meta.getZ());
        assertTrue(d >= 70 && d <= 80, "distanza " + d);
        for (Giocatore p : List.of(anna, bruno)) {
            assertSame(a, plugin.missioni.mia(p.getUniqueId()));
            ItemStack assi = p.getInventory().getItemInMainHand();
            assertEquals(64, assi.getAmount());
            assertTrue(plugin.sospesi.prestata(assi));
        }
        // Anna was not moved, so she goes to the church at the altar's x of 200, while Bruno keeps
        // x -301 (-300.5 floors to -301) and gets his own goal.
        assertEquals(200, anna.getLocation().getBlockX());
        assertTrue(anna.visto("brought to the church of Zeus"));
        assertEquals(Material.EMERALD_BLOCK, a.mete.get(bruno.getUniqueId()).getBlock().getType());
        assertEquals(-301, bruno.getLocation().getBlockX());
        assertTrue(bruno.visto("Start from where you stand"));
        assertTrue(bruno.visto("Reach the emerald at " + a.cosaDi(bruno.getUniqueId())));
        assertTrue(s.console.messaggi.stream().anyMatch(m -> m.contains("Airborne mission started for Zeus")));
        // One more tick: Carla still has no goal, and with book seconds at 0 the book is already
        // delivered.
        s.tick(1);
        assertFalse(a.mete.containsKey(carla.getUniqueId()));
        assertTrue(anna.visto("[book]"));
        assertTrue(s.errori.isEmpty());
    }

    /** Dopo la grazia chi tocca terra perde, chi sta sulla meta vince; senza nessuno la missione finisce. */
    @Test
    void terraPerdeMetaVince() throws IOException {
        accendi("", "Anna", "Bruno");
        Giocatore anna = s.entra("Anna"), bruno = s.entra("Bruno");
        Missioni.Attiva a = avvia();
        // Anna is put on the ground, one above the surface at 64.
        anna.teleport(new Location(w, 300.5, 65, 100.5));
        // Bruno stands directly on the goal block, so the first tick makes him win and leaves only
        // Anna in the mission.
        bruno.teleport(a.punto.clone().add(0, 1, 0));
        plugin.missioni.tick();
        assertTrue(bruno.visto("You reached the goal"));
        assertNull(plugin.missioni.mia(bruno.getUniqueId()));
        assertSame(a, plugin.missioni.mia(anna.getUniqueId()));
        // Moving the start 61 seconds back ends the grace, so her ground contact now loses; with
        // nobody left the mission ends, the emerald goes and the lent planks leave slot 0.
        a.inizio -= 61_000;
        plugin.missioni.tick();
        assertTrue(anna.visto("You touched the ground"));
        assertTrue(a.finita);
        assertEquals(Material.AIR, a.punto.getBlock().getType());
        assertNull(anna.getInventory().getItem(0));
        assertTrue(s.errori.isEmpty());
    }

    /** Allo scadere del tempo perde chi è ancora in gioco, online o no, e la missione finisce. */
    @Test
    void tempoScaduto() throws IOException {
        // The mission lasts one minute, so the 61-second shift below runs it out.
        accendi("  airborne-minutes: 1\n", "Anna", "Bruno");
        Giocatore anna = s.entra("Anna"), bruno = s.entra("Bruno");
        Missioni.Attiva a = avvia();
        // Bruno goes offline yet still counts as a participant after a tick.
        s.esce(bruno);
        plugin.missioni.tick();
        assertTrue(a.partecipa(bruno.getUniqueId()));
        a.inizio -= 61_000;
        plugin.missioni.tick();
        assertTrue(anna.visto("Time is up"));
        assertTrue(a.finita);
        assertTrue(a.progresso.isEmpty());
        assertTrue(s.errori.isEmpty());
    }

    /** La prova del crollo rompe il blocco sotto il giocatore e la fine della missione lo rimette, anche a server spento. */
    @Test
    void crolloRimessoAllaFine() throws IOException {
        accendi(CROLLO, "Anna");
        Giocatore anna = s.entra("Anna");
        // After crolla the glass at 67 under Anna breaks with the two below, and the grass at 64
        // where the fall stops becomes dirt.
        crolla(anna, avvia());
        for (int y = 65; y <= 67; y++) assertEquals(Material.AIR, w.getBlockAt(300, y, 100).getType());
        assertEquals(Material.DIRT, w.getBlockAt(300, 64, 100).getType());
        plugin.missioni.fineTutte();
        // Three ticks let the restoration finish before the blocks are checked.
        s.tick(3);
        for (int y = 65; y <= 67; y++) assertEquals(Material.GLASS, w.getBlockAt(300, y, 100).getType());
        assertEquals(Material.GRASS_BLOCK, w.getBlockAt(300, 64, 100).getType());
        // A server stopped during the mission puts the glass back under a lent plank placed in the hole.
        crolla(anna, avvia());
        // A lent plank fills the top of the hole at 67.
        assertTrue(s.piazza(anna, w.getBlockAt(300, 67, 100), Material.OAK_PLANKS, null));
        // Disabling the server mid-mission must restore the glass there, replacing the plank.
        s.disabilita();
        assertEquals(Material.GLASS, w.getBlockAt(300, 67, 100).getType());
        assertTrue(s.errori.isEmpty());
    }

    /** Il danno di un blocco non calpestato oltre la memoria si dimentica, anche se poi lo si calpesta di nuovo. */
    @Test
    void crolloDimentica() throws Exception {
        // With a memory of zero minutes, time already spent standing on a block is expected to be
        // forgotten.
        accendi(CROLLO + "  airborne-crumble-memory-minutes: 0\n", "Anna");
        Giocatore anna = s.entra("Anna");
        Missioni.Attiva a = avvia();
        w.getBlockAt(300, 67, 100).setType(Material.GLASS, false);
        anna.teleport(new Location(w, 300.5, 68, 100.5));
        a.inizio -= 4000;
        plugin.missioni.tick();
        // Three checks 600 ms apart add up to 1.8 seconds, past the one-second crumble time, yet
        // the glass stays because earlier time is forgotten each round; the 2 ms sleep makes each
        // round read a later clock.
        for (int i = 0; i < 3; i++) {
            plugin.sospesi.crolli();
            Thread.sleep(2);
            plugin.sospesi.giochi.get(anna.getUniqueId()).crolloUltimo -= 600;
        }
        assertEquals(Material.GLASS, w.getBlockAt(300, 67, 100).getType());
    }

    /** Durante l'arco il giocatore resta fermo: non si sposta e non sale, nemmeno in verticale. */
    @Test
    void arcoFermo() throws IOException {
        accendi(SUBITO + "  airborne-trials: [ARCO]\n", "Anna");
        Giocatore anna = s.entra("Anna");
        // Pushing the start back 4 seconds lets the ARCO trial begin on this tick.
        avvia().inizio -= 4000;
        plugin.missioni.tick();
        Location qui = anna.getLocation();
        // A sideways move and a straight climb are both refused, so the location stays the same.
        s.muovi(anna, qui.clone().add(2, 0, 0));
        s.muovi(anna, qui.clone().add(0, 3, 0));
        assertEquals(qui, anna.getLocation());
        assertTrue(s.errori.isEmpty());
    }

    /** Un'asse prestata non si butta; quella posata è annotata, chi rientra riceve le mancanti, a fine missione se ne va. */
    @Test
    void assePrestata() throws IOException {
        accendi("", "Anna");
        Giocatore anna = s.entra("Anna");
        Missioni.Attiva a = avvia();
        PlayerDropItemEvent butta = new PlayerDropItemEvent(anna,
                w.dropItem(anna.getLocation(), anna.getInventory().getItemInMainHand()));
        Bukkit.getPluginManager().callEvent(butta);
        assertTrue(butta.isCancelled());
        Block asse = w.getBlockAt(300, 65, 100);
        assertTrue(s.piazza(anna, asse, Material.OAK_PLANKS, null));
        // The placed plank is recorded by position with its owner, and the block itself is marked.
        assertEquals(anna.getUniqueId(), a.assiPosate.get(Missioni.pos(asse)));
        assertTrue(Missioni.segnataAsse(asse));
        s.esce(anna);
        plugin.missioni.tick();
        // On rejoining she is refilled to 63, since the plank she placed still counts against the
        // 64.
        anna = s.entra("Anna");
        s.tick(1);
        assertEquals(63, anna.getInventory().getItemInMainHand().getAmount());
        // At the end the placed plank disappears with its mark, and the lent stack is taken back.
        plugin.missioni.fineTutte();
        s.tick(1);
        assertEquals(Material.AIR, asse.getType());
        assertFalse(Missioni.segnataAsse(asse));
        assertNull(anna.getInventory().getItem(0));
        assertTrue(s.errori.isEmpty());
    }

    /** A fine missione i blocchi del dio spariscono; i crolli non ancora rimessi si salvano e tornano al riavvio. */
    @Test
    void crolliSalvatiAlRiavvio() throws IOException {
        accendi(CROLLO, "Anna");
        Giocatore anna = s.entra("Anna");
        Missioni.Attiva a = avvia();
        crolla(anna, a);
        // The dirt left by the first collapse collapses too; the saved lines put the grass back.
        anna.teleport(new Location(w, 300.5, 65, 100.5));
        plugin.sospesi.giochi.get(anna.getUniqueId()).crolloUltimo -= 1000;
        plugin.sospesi.crolli();
        // Feeding the saved collapse lines back through rimettiAllAvvio exercises the restore done
        // at startup.
        plugin.sospesi.rimettiAllAvvio(plugin.sospesi.crolliDaSalvare());
        assertEquals(Material.GRASS_BLOCK, w.getBlockAt(300, 64, 100).getType());
        // On ground 10 blocks away with the grace over, Anna loses and the mission ends.
        anna.teleport(new Location(w, 310.5, 65, 100.5));
        plugin.missioni.tick();
        assertTrue(a.finita);
        assertEquals(Material.AIR, a.punto.getBlock().getType());
        // After a restart the glass at 66, not yet restored, comes back from the saved collapses.
        b.riavvia();
        assertEquals(Material.GLASS, b.s.mondo("world").getBlockAt(300, 66, 100).getType());
        assertTrue(b.s.errori.isEmpty());
    }

    /** Il phantom evocato per un giocatore non mira a un altro; chi esce chiude le sue prove. */
    @Test
    void phantomSoloSuo() throws IOException {
        accendi(SUBITO + "  airborne-trials: [PHANTOM]\n", "Anna");
        // Bruno is online but not a member, so he is the other player a phantom might target.
        Giocatore anna = s.entra("Anna"), bruno = s.entra("Bruno");
        Missioni.Attiva a = avvia();
        a.inizio -= 4000;
        plugin.missioni.tick();
        Phantom ph = plugin.sospesi.giochi.get(anna.getUniqueId()).mostri.get(0);
        // mira is true when targeting is cancelled: Anna may be targeted, Bruno may not.
        assertFalse(mira(ph, anna));
        assertTrue(mira(ph, bruno));
        // Leaving ends her trials: her game state goes and the phantom is removed.
        s.esce(anna);
        assertFalse(plugin.sospesi.giochi.containsKey(anna.getUniqueId()));
        assertFalse(ph.isValid());
        assertTrue(s.errori.isEmpty());
    }

    /** Ogni rifiuto dell'avvio: giocatore non op, dio ignoto, senza altare, nessuno online, solo mare, già in missione. */
    @Test
    void avvioRifiutato() throws IOException {
        // Ade gets a cult file with no altar.
        Files.createDirectories(dir.toPath().resolve("dei"));
        Files.writeString(dir.toPath().resolve("dei/Ade.yml"), "nome: Ade\n");
        accendi("", "Anna");
        // These three console starts fail in order: unknown god, Ade without altar, Zeus with no
        // member online.
        s.comando(s.console, "dio missione Nessuno");
        s.comando(s.console, "dio missione Ade");
        s.comando(s.console, "dio missione Zeus");
        Giocatore anna = s.entra("Anna");
        // Anna is not an operator, so her own start is refused.
        s.comando(anna, "dio missione Zeus");
        // With the whole world ocean no goal place is found.
        w.bioma = Biome.OCEAN;
        s.comando(s.console, "dio missione Zeus");
        assertNull(plugin.missioni.mia(anna.getUniqueId()));
        w.bioma = Biome.PLAINS;
        avvia();
        s.comando(s.console, "dio missione Zeus");
        // The console lines, minus the start notice and the "[Dio] " prefix, in the order the
        // refusals happened.
        assertEquals(List.of("There is no god named Nessuno.", "Ade has no altar.", "No member of Zeus is online.",
                "No place for the goal was found around the altar of Zeus: try again.", "Zeus is already on a mission."),
                s.console.messaggi.stream().filter(m -> !m.contains("started")).map(m -> m.replace("[Dio] ", "")).toList());
        assertTrue(anna.visto("Only the console or an operator"));
        assertTrue(s.errori.isEmpty());
    }

    /** In un bioma spoglio la strada dall'altare alla meta ha i suoi ruderi. */
    @Test
    void rovineNelDeserto() throws IOException {
        accendi("", "Anna");
        // The desert biome is the bare case that gets ruins.
        w.bioma = Biome.DESERT;
        s.entra("Anna");
        Missioni.Attiva a = avvia();
        s.tick(1);
        // Recomputes the spots with spacing 10 and margin 8 along the altar-to-goal line; the test
        // expects them to match the plugin's placement.
        List<int[]> posti = Regole.rovine(200, 0, a.punto.getBlockX(), a.punto.getBlockZ(), 10, 8);
        assertFalse(posti.isEmpty());
        for (int[] p : posti) {
            // Each spot has ruin blocks at 65 and 68.
            assertEquals(Sospesi.RUDERE, w.getBlockAt(p[0], 65, p[1]).getType());
            assertEquals(Sospesi.RUDERE, w.getBlockAt(p[0], 68, p[1]).getType());
        }
        assertTrue(s.errori.isEmpty());
    }

    /** Accende il server con il culto Zeus (altare a 200 64 0) e i suoi membri. */
    private void accendi(String missioni, String... membri) throws IOException {
        // Cleanup days 0, goal ring 70 to 80 and book delay 0 come before the caller's mission
        // lines, which must be indented under missions.
        b = new Banco(dir, "cleanup:\n  days: 0\nmissions:\n  airborne-goal-min: 70\n  airborne-goal-max: 80\n"
                + "  airborne-book-seconds: 0\n" + missioni);
        // The first member is founder; everyone joins as FEDELE.
        StringBuilder y = new StringBuilder("nome: Zeus\nfondatore: " + Server.id(membri[0])
                + "\naltare: {mondo: world, x: 200, y: 64, z: 0}\nmembri:\n");
        for (String n : membri) y.append("  ").append(Server.id(n)).append(": {nome: ").append(n).append(", grado: FEDELE}\n");
        b.scrivi("dei/Zeus.yml", y.toString());
        plugin = b.accendi();
        s = b.s;
        w = s.mondo("world");
    }

    /** Avvia la missione di Zeus dalla console e la ritorna. */
    private Missioni.Attiva avvia() {
        assertTrue(s.comando(s.console, "dio missione Zeus"));
        // The mission is found through Anna, so every caller must list her as a member.
        return plugin.missioni.mia(Server.id("Anna"));
    }

    /** Mette il giocatore su una colonna di vetro, avvia la prova del crollo e resta un secondo sul blocco. */
    private void crolla(Giocatore p, Missioni.Attiva a) {
        // Three glass blocks at 65 to 67 over the ground at 64, with the player placed on top at
        // 68.
        for (int y = 65; y <= 67; y++) w.getBlockAt(300, y, 100).setType(Material.GLASS, false);
        p.teleport(new Location(w, 300.5, 68, 100.5));
        a.inizio -= 4000;
        plugin.missioni.tick();
        // The first crolli starts timing the block underfoot; moving crolloUltimo back by the
        // one-second crumble time makes the second call break it.
        plugin.sospesi.crolli();
        plugin.sospesi.giochi.get(p.getUniqueId()).crolloUltimo -= 1000;
        plugin.sospesi.crolli();
    }

    /** Se il phantom che prende di mira l'entità viene fermato. */
    private static boolean mira(Phantom ph, LivingEntity chi) {
        // The event is fired with CLOSEST_PLAYER, and the result reflects whether any listener
        // cancelled it.
        EntityTargetLivingEntityEvent e = new EntityTargetLivingEntityEvent(ph, chi, EntityTargetEvent.TargetReason.CLOSEST_PLAYER);
        Bukkit.getPluginManager().callEvent(e);
        return e.isCancelled();
    }
}
