/*
 * One end-to-end test: the plugin enables with a cult and a faction file, Anna locks a chest,
 * maintenance is turned on, and a restart must bring all of it back with no server errors.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Giocatore;
import standin.Server;

class DioTest {

    @TempDir File dir;

    /** Il plugin si accende dal plugin.yml con culto e fazione, e dopo un riavvio ritrova visto, serratura e manutenzione. */
    @Test
    void accendeERiaccende() throws Exception {
        UUID anna = Server.id("Anna");
        Banco b = new Banco(dir, null);
        b.scrivi("dei/sole.yml", "nome: Sole\nfondatore: " + anna + "\naltare: {mondo: world, x: 0, y: 64, z: 0}\n"
                + "membri:\n  " + anna + ": {nome: Anna, grado: PAPA, fede: 3, visto: 1000}\n");
        b.scrivi("fazioni/rossi.yml", "nome: Rossi\nleader: " + anna + "\nultimo-ingresso: 1000\nmembri:\n  " + anna + ": Anna\n");
        Dio plugin = b.accendi();
        assertTrue(plugin.isEnabled());
        // The cult is found as "SOLE" here and as "sole" after the restart, so the lookup ignores
        // case; faction names likewise.
        assertEquals(anna, plugin.dio("SOLE").fondatore);
        assertEquals(anna, plugin.fazioni.fazione("rossi").leader);

        Server s = b.s;
        Giocatore p = s.entra("Anna");
        assertNotNull(b.chiudi(p, s.mondo("world").getBlockAt(100, 65, 100), Material.CHEST));
        s.esce(p);
        assertTrue(s.comando(s.console, "dio pulizia on"));
        // Anna's last-seen time is taken after she quits and compared within 10 seconds once the
        // plugin restarts.
        long visto = plugin.pulizia.visti.get(anna);
        assertTrue(s.errori.isEmpty());

        plugin = b.riavvia();
        assertEquals(1, plugin.serrature.tutte.size());
        assertEquals(anna, plugin.serrature.tutte.get(0).proprietario);
        assertTrue(Math.abs(plugin.pulizia.visti.get(anna) - visto) < 10_000);
        // Maintenance set by the command is still on after the restart.
        assertTrue(plugin.pulizia.inManutenzione());
        assertEquals("Sole", plugin.dio("sole").nome);
        assertNotNull(plugin.fazioni.fazione("Rossi"));
        assertTrue(b.s.errori.isEmpty());
    }
}
