/*
 * Loads one shared set of message texts from the plugin jar and turns a key plus name/value pairs
 * into a finished message. Every other class reads its texts through t.
 */
package it.f66.dio;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** I testi dei messaggi, dal file di lingua inglese. */
final class Lang {

    /**
     * Starts empty, so t returns bare keys until carica finds the resource. A missing resource
     * keeps the previous texts.
     */
    private static YamlConfiguration testi = new YamlConfiguration();

    /** Legge lang/en.yml dal jar del plugin. */
    static void carica(JavaPlugin plugin) {
        InputStream in = plugin.getResource("lang/en.yml");
        if (in != null) testi = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Il testo della chiave con i {nome} riempiti dalle coppie nome, valore; la chiave se manca. */
    static String t(CommandSender s, String chiave, Object... args) {
        String testo = testi.getString(chiave);
        if (testo == null) return chiave;
        // Pairs are read two at a time, and an odd trailing argument is ignored. Example: "Hail
        // {god}" with "god", "Zeus" gives "Hail Zeus".
        for (int i = 0; i + 1 < args.length; i += 2) testo = testo.replace("{" + args[i] + "}", String.valueOf(args[i + 1]));
        return testo;
    }
}
