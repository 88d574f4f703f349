// Stand-in for Paper's API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;
import standin.Server;

public abstract class JavaPlugin implements Plugin {
    private final String name;
    private final File dataFolder;
    private final ClassLoader loader;
    private FileConfiguration config;

    /**
     * Name, data folder and loader come from Server.corrente().carico, where Paper takes them from
     * its plugin class loader.
     */
    protected JavaPlugin() {
        Server.Carico c = Server.corrente().carico;
        name = c.nome(); dataFolder = c.cartella(); loader = c.loader();
    }
    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return Logger.getLogger(name); }
    public final boolean isEnabled() { return Server.corrente().abilitato(this); }
    public final org.bukkit.Server getServer() { return Server.corrente(); }
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
    public InputStream getResource(String file) { return loader.getResourceAsStream(file); }
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            InputStream in = getResource("config.yml");
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        return config;
    }
    public void saveDefaultConfig() {
        File out = new File(dataFolder, "config.yml");
        if (out.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath());
        } catch (IOException e) { getLogger().severe("Could not save " + out + ": " + e); }
    }
}
