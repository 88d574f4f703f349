// Stand-in for Paper's API.
package org.bukkit;

import java.util.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Server;

public final class Bukkit {
    private Bukkit() {}
    private static Server s() { return Server.corrente(); }
    public static World getWorld(String name) { return s().mondi.get(name); }
    public static Player getPlayer(UUID id) { return s().online.get(id); }
    public static Player getPlayerExact(String name) { return s().online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return s().offline(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return s().profili.values().stream().filter(p -> name.equalsIgnoreCase(p.getName())).findFirst().orElse(null); }
    /**
     * This returns a copy taken at the call, unlike Paper, whose collection is a live read-only
     * view.
     */
    public static Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableCollection(new ArrayList<>(s().online.values())); }
    public static int getCurrentTick() { return (int) s().tickCorrente; }
    public static BlockData createBlockData(String data) { return standin.Dati.da(data); }
    public static int getSpawnRadius() { return s().raggioSpawn; }
    public static BukkitScheduler getScheduler() { return s(); }
    public static PluginManager getPluginManager() { return s(); }
}
