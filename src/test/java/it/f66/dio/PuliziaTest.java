/*
 * Tests of inactivity cleanup: the maintenance command, removal of long-absent players from cults,
 * locks and factions, last-seen tracking with messages delivered 60 ticks after joining, the time
 * shift after a pause or downtime, data kept across restart, and signs broken when their chunk
 * loads. banco writes config and data files before enabling; fa gives a time some days ago and
 * vicino compares within a minute. After each test fine waits for async work and fails on any
 * server error.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Giocatore;
import standin.Server;

class PuliziaTest {

    @TempDir File dir;
    private Banco b;

    private static final long GIORNO = 86_400_000L;
    private static final UUID ANNA = Server.id("Anna"), BRUNO = Server.id("Bruno"), CARLA = Server.id("Carla"), DARIO = Server.id("Dario");

    /**
     * fa(1.5) is now minus 129,600,000 ms; fractional days are truncated to whole milliseconds.
     */
    private static long fa(double giorni) {
        return System.currentTimeMillis() - (long) (giorni * GIORNO);
    }

    /**
     * One minute of slack covers the time between computing the expected value and the plugin's
     * own.
     */
    private static void vicino(long atteso, long reale) {
        assertTrue(Math.abs(atteso - reale) < 60_000, atteso + " vs " + reale);
    }

    private static String membro(UUID id, String nome, String grado, long visto) {
        return "  " + id + ": {nome: " + nome + ", grado: " + grado + ", fede: 1, visto: " + visto + "}\n";
    }

    @AfterEach
    void fine() {
        // Async saves must finish before errors are checked, or a late failure would be missed.
        b.s.attendiAsincroni();
        assertTrue(b.s.errori.isEmpty(), b.s.errori.toString());
    }

    private void banco(String config, String... file) throws Exception {
        b = new Banco(dir, config);
        // The remaining arguments are path and content pairs, written before the plugin starts.
        for (int i = 0; i < file.length; i += 2) b.scrivi(file[i], file[i + 1]);
        b.accendi();
    }

    /**
     * Anna locks a chest at 100 65 100 and quits, then her last-seen time is set 40 days back; the
     * returned sign sits south at 100 65 101.
     */
    private Block annaAssente() {
        Server s = b.s;
        Giocatore p = s.entra("Anna");
        Block cassa = s.mondo("world").getBlockAt(100, 65, 100);
        assertNotNull(b.chiudi(p, cassa, Material.CHEST));
        s.esce(p);
        b.plugin.pulizia.visti.put(ANNA, fa(40));
        return cassa.getRelative(BlockFace.SOUTH);
    }

    private boolean manutenzioneNelFile() {
        return YamlConfiguration.loadConfiguration(new File(dir, "config.yml")).getBoolean("cleanup.maintenance");
    }

    /** /dio pulizia mostra stato e uso, on|off cambia la manutenzione con log e config.yml, altro dà l'uso, un non-op no. */
    @Test
    void puliziaComando() throws Exception {
        banco("cleanup:\n  maintenance: true\n");
        Server s = b.s;
        assertTrue(s.comando(s.console, "dio pulizia"));
        // The status line comes first, then usage.
        assertTrue(s.console.messaggi.get(0).contains("Maintenance is on since"));
        assertTrue(s.console.messaggi.get(1).contains("Usage: /dio cleanup"));

        // The "cleanup" alias and upper-case "OFF" are accepted.
        assertTrue(s.comando(s.console, "dio cleanup OFF"));
        assertFalse(b.plugin.pulizia.inManutenzione() || b.plugin.manutenzione);
        assertTrue(s.log.contains("INFO Maintenance off: cleanup resumed."));
        // config.yml is written asynchronously, so it is read only after waiting.
        s.attendiAsincroni();
        assertFalse(manutenzioneNelFile());
        s.console.messaggi.clear();
        s.comando(s.console, "dio pulizia");
        // With no days configured the status shows 30.
        assertTrue(s.console.messaggi.get(0).contains("more than 30 days"));

        assertTrue(s.comando(s.console, "dio pulizia on"));
        assertTrue(b.plugin.pulizia.inManutenzione() && b.plugin.manutenzione);
        assertTrue(s.log.contains("INFO Maintenance on: cleanup paused."));
        s.attendiAsincroni();
        assertTrue(manutenzioneNelFile());

        s.console.messaggi.clear();
        // An unknown argument prints only usage and leaves maintenance on.
        assertTrue(s.comando(s.console, "dio pulizia forse"));
        assertEquals(1, s.console.messaggi.size());
        assertTrue(s.console.messaggi.get(0).contains("Usage: /dio cleanup"));
        assertTrue(b.plugin.pulizia.inManutenzione());

        Giocatore anna = s.entra("Anna");
        s.comando(anna, "dio pulizia off");
        assertTrue(anna.visto("Only the console or an operator"));
        assertTrue(b.plugin.pulizia.inManutenzione());
    }

    /** Chi manca da troppo perde culto e serratura, il suo erede diventa fondatore; op e online restano. */
    @Test
    void puliziaTogliInattivo() throws Exception {
        // Limit 10 days: Anna, founder and SACERDOTE, was seen 20 days ago and Bruno 1; Carla,
        // absent 20 days in dati.yml, is made operator below.
        banco("cleanup:\n  days: 10\n",
                "dei/sole.yml", "nome: Sole\nfondatore: " + ANNA + "\nmembri:\n"
                        + membro(ANNA, "Anna", "SACERDOTE", fa(20)) + membro(BRUNO, "Bruno", "FEDELE", fa(1)),
                "dati.yml", "visti:\n  " + CARLA + ": " + fa(20) + "\n");
        Server s = b.s;
        s.giocatoreOffline(CARLA, "Carla").setOp(true);
        Block cartello = annaAssente();
        b.plugin.metrica.conta(ANNA, "vinte");
        // Dario is also 20 days old but online, so he stays.
        s.entra("Dario");
        b.plugin.pulizia.visti.put(DARIO, fa(20));

        // 205 ticks give the cleanup pass time to run.
        s.tick(205);
        Modello.Divinita sole = b.plugin.dio("sole");
        // Bruno inherits the founder role and Anna's SACERDOTE rank.
        assertEquals(BRUNO, sole.fondatore);
        assertFalse(sole.membri.containsKey(ANNA));
        assertEquals(Modello.Grado.SACERDOTE, sole.membro(BRUNO).grado);
        assertTrue(b.plugin.serrature.tutte.isEmpty());
        assertEquals(Material.AIR, cartello.getType());
        assertFalse(b.plugin.pulizia.visti.containsKey(ANNA) || b.plugin.metrica.giocatori().contains(ANNA));
        assertTrue(b.plugin.pulizia.visti.containsKey(CARLA) && b.plugin.pulizia.visti.containsKey(DARIO));
        s.attendiAsincroni();
        String log = Files.readString(new File(dir, "pulizia.log").toPath());
        // The log line counts the cults, factions and locks she lost.
        assertTrue(log.contains(ANNA + " Removed Anna: inactive for 20 days; 1 cults, 0 factions, 1 locks."), log);

        Giocatore bruno = s.entra("Bruno");
        s.tick(60);
        assertTrue(bruno.visto("Anna was away too long: you are now the founder of Sole."));
    }

    /** Entrata e uscita segnano il tempo; i messaggi per chi era via si vedono 60 tick dopo l'entrata, una volta. */
    @Test
    void puliziaVistiEMessaggi() throws Exception {
        banco(null);
        Server s = b.s;
        Giocatore anna = s.entra("Anna");
        vicino(System.currentTimeMillis(), b.plugin.pulizia.visti.get(ANNA));
        // Setting an old value and quitting shows that quitting records the time too.
        b.plugin.pulizia.visti.put(ANNA, 1L);
        s.esce(anna);
        vicino(System.currentTimeMillis(), b.plugin.pulizia.visti.get(ANNA));

        // Queued while Bruno is offline; it shows only on the 60th tick after he joins, with a
        // title and a sound, and only once.
        b.plugin.pulizia.avvisa(BRUNO, "cleanup.you-pope", "god", "Sole", "player", "Anna");
        Giocatore bruno = s.entra("Bruno");
        s.tick(59);
        assertFalse(bruno.visto("you are now the pope of Sole"));
        s.tick(1);
        assertTrue(bruno.visto("Anna was away too long: you are now the pope of Sole."));
        assertTrue(bruno.visto("[title] While you were away | Anna was away too long"));
        assertTrue(bruno.visto("[sound] UI_TOAST_CHALLENGE_COMPLETE"));
        s.esce(bruno);
        bruno = s.entra("Bruno");
        s.tick(60);
        assertFalse(bruno.visto("pope"));
    }

    /** In manutenzione nessuno sparisce e la coda cade; spegnendola i tempi avanzano della pausa, all'avvio del tempo spento. */
    @Test
    void puliziaPausa() throws Exception {
        // Maintenance since 10 days ago, last save 5 days ago, and Anna seen 45 days ago as leader
        // of Rossi and member of Sole.
        banco("cleanup:\n  maintenance: true\n",
                "dati.yml", "salvato: " + fa(5) + "\nmanutenzione-dal: " + fa(10) + "\nvisti:\n  " + ANNA + ": " + fa(45) + "\n",
                "dei/sole.yml", "nome: Sole\nfondatore: " + BRUNO + "\nmembri:\n"
                        + membro(BRUNO, "Bruno", "PAPA", fa(1)) + membro(ANNA, "Anna", "FEDELE", fa(45)),
                "fazioni/rossi.yml", "nome: Rossi\nleader: " + ANNA + "\nultimo-ingresso: " + fa(45) + "\nmembri:\n  " + ANNA + ": Anna\n");
        Server s = b.s;
        Dio plugin = b.plugin;
        // At startup the 5 days the server was off since the save are added: 45 becomes 40, and
        // the maintenance start moves from 10 to 5 days ago.
        vicino(fa(40), plugin.pulizia.visti.get(ANNA));
        vicino(fa(5), plugin.pulizia.manutenzioneDal());
        // A pass during maintenance removes nobody.
        plugin.pulizia.giro();
        s.tick(5);
        assertTrue(plugin.dio("sole").membri.containsKey(ANNA));

        // Turning off adds the 5-day pause: visti 40 becomes 35, Anna's member time and the
        // faction entry go from 45 to 40, and Bruno's 1 day ago is capped at now.
        s.comando(s.console, "dio pulizia off");
        vicino(fa(35), plugin.pulizia.visti.get(ANNA));
        vicino(fa(40), plugin.dio("sole").membro(ANNA).visto);
        vicino(fa(0), plugin.dio("sole").membro(BRUNO).visto);
        vicino(fa(40), plugin.fazioni.fazione("rossi").ultimoIngresso);

        // At 35 days, past the default 30, she is now found inactive.
        plugin.pulizia.giro();
        assertTrue(s.log.stream().anyMatch(r -> r.contains("1 players inactive")));
        // Turning maintenance on right after the pass drops its queue, so after five ticks Anna is
        // still present.
        s.comando(s.console, "dio pulizia on");
        s.comando(s.console, "dio pulizia off");
        s.tick(5);
        assertTrue(plugin.dio("sole").membri.containsKey(ANNA) && plugin.pulizia.visti.containsKey(ANNA));
    }

    /** Visti, inizio della manutenzione, messaggi in attesa e cartelli da rompere passano il riavvio. */
    @Test
    void puliziaRiavvio() throws Exception {
        // One pending sign at world 100 65 101, the spot annaAssente uses.
        banco("cleanup:\n  maintenance: true\n", "dati.yml", "manutenzione-dal: " + fa(3) + "\ncartelli-da-rompere: ['world:100:65:101']\n");
        Server s = b.s;
        s.esce(s.entra("Anna"));
        long visto = b.plugin.pulizia.visti.get(ANNA);
        // A message queued for Bruno must survive the restart too.
        b.plugin.pulizia.avvisa(BRUNO, "cleanup.you-leader", "faction", "Rossi", "player", "Anna");

        Dio plugin = b.riavvia();
        assertTrue(Math.abs(plugin.pulizia.visti.get(ANNA) - visto) < 10_000);
        vicino(fa(3), plugin.pulizia.manutenzioneDal());
        // The pending sign is still counted after the restart.
        assertEquals(1, plugin.pulizia.cartelliInAttesa());
        Giocatore bruno = b.s.entra("Bruno");
        b.s.tick(60);
        assertTrue(bruno.visto("Anna was removed for inactivity: you now lead the faction Rossi."));
    }

    /** Il cartello di una serratura tolta in un chunk scarico si rompe quando il chunk si carica. */
    @Test
    void puliziaCartelloAlCaricamento() throws Exception {
        banco(null);
        Block cartello = annaAssente();
        // Block 100 65 101 lies in chunk 6, 6, because 100 and 101 divided by 16 both give 6.
        b.s.mondo("world").scarica(6, 6);
        // The lock goes, but its sign in the unloaded chunk is only queued.
        b.plugin.pulizia.giro();
        b.s.tick(5);
        assertTrue(b.plugin.serrature.tutte.isEmpty());
        assertEquals(Material.OAK_WALL_SIGN, cartello.getType());
        assertEquals(1, b.plugin.pulizia.cartelliInAttesa());

        // Loading the chunk breaks the sign on the next tick and empties the queue.
        b.s.mondo("world").loadChunk(6, 6, true);
        b.s.tick(1);
        assertEquals(Material.AIR, cartello.getType());
        assertEquals(0, b.plugin.pulizia.cartelliInAttesa());
    }

    /** Chi sparisce lascia le fazioni: il comando passa a un altro membro (avvisato), la fazione vuota sparisce, l'autorizzazione cade. */
    @Test
    void puliziaFazioni() throws Exception {
        String casa = "casa: {mondo: world, min-x: 90, min-z: 90, max-x: 110, max-z: 110}\n";
        // Rossi is led by Anna with Bruno, Soli has Anna alone, and Blu is led by Bruno with Anna
        // authorised.
        banco(null,
                "fazioni/rossi.yml", "nome: Rossi\nleader: " + ANNA + "\n" + casa + "membri:\n  " + ANNA + ": Anna\n  " + BRUNO + ": Bruno\n",
                "fazioni/soli.yml", "nome: Soli\nleader: " + ANNA + "\nmembri:\n  " + ANNA + ": Anna\n",
                "fazioni/blu.yml", "nome: Blu\nleader: " + BRUNO + "\nmembri:\n  " + BRUNO + ": Bruno\nautorizzati:\n  " + ANNA + ": Anna\n");
        Block cartello = annaAssente();
        b.plugin.pulizia.giro();
        b.s.tick(5);
        Fazioni f = b.plugin.fazioni;
        // Leadership of Rossi passes to Bruno, Soli is deleted as empty, and Anna's authorisation
        // in Blu is dropped.
        assertEquals(BRUNO, f.fazione("rossi").leader);
        assertFalse(f.fazione("rossi").membri.containsKey(ANNA));
        assertNull(f.fazione("soli"));
        assertEquals(BRUNO, f.fazione("blu").leader);
        assertTrue(f.fazione("blu").autorizzati.isEmpty());
        assertEquals(Material.AIR, cartello.getType());
        assertTrue(b.s.log.stream().anyMatch(r -> r.contains("Removed Anna") && r.contains("3 factions, 0 locks")), b.s.log.toString());

        Giocatore bruno = b.s.entra("Bruno");
        b.s.tick(60);
        assertTrue(bruno.visto("Anna was removed for inactivity: you now lead the faction Rossi."));
        // After a restart Soli stays gone and Rossi keeps Bruno as leader.
        Dio plugin = b.riavvia();
        assertNull(plugin.fazioni.fazione("soli"));
        assertEquals(BRUNO, plugin.fazioni.fazione("rossi").leader);
    }
}
