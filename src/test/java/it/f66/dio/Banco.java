/*
 * Test helper that owns a data folder and the Server running over it: it loads and enables Dio,
 * restarts it on a new Server with the same files, and locks a block through a [key] sign. Files
 * written with scrivi are read only when accendi runs, and chiudi needs accendi first because it
 * reads plugin.serrature.
 */
package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

import standin.Server;

/** Banco di prova: il server di prova con il plugin acceso sui dati di una cartella. */
final class Banco {

    final File dir;
    Server s;
    Dio plugin;

    /** Un server nuovo sulla cartella; config sono righe di config.yml, se non è null. */
    Banco(File dir, String config) throws IOException {
        this.dir = dir;
        // Written before any server starts on the folder.
        if (config != null) scrivi("config.yml", config);
        s = Server.avvia(dir);
    }

    /** Scrive un file dei dati del plugin. */
    void scrivi(String nome, String testo) throws IOException {
        File f = new File(dir, nome);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), testo);
    }

    /** Carica il plugin dal plugin.yml e lo accende. */
    Dio accendi() {
        s.carica();
        s.abilita();
        return plugin = (Dio) s.plugin();
    }

    /** Spegne il plugin e lo riaccende su un server nuovo con gli stessi dati. */
    Dio riavvia() {
        // The old server is disabled before a new one opens the same folder, whose files the tests
        // then check.
        s.disabilita();
        s = Server.avvia(dir);
        return accendi();
    }

    /** Posa il blocco e un cartello a muro sul suo lato sud, e vi scrive [key]: la serratura o null. */
    Modello.Serratura chiudi(Player p, Block blocco, Material m) {
        s.piazza(p, blocco, m, BlockFace.SOUTH);
        Block cartello = blocco.getRelative(BlockFace.SOUTH);
        s.piazza(p, cartello, Material.OAK_WALL_SIGN, BlockFace.SOUTH);
        s.scrivi(p, cartello, "[key]");
        // Null when no lock was created.
        return plugin.serrature.chiusa(blocco);
    }
}
