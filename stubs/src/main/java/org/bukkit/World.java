// Stand-in for Paper's API.
package org.bukkit;

import java.util.*;
import java.util.function.Consumer;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.*;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Environment getEnvironment();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location l);
    int getHighestBlockYAt(int x, int z);
    Location getSpawnLocation();
    int getMinHeight();
    int getSeaLevel();
    boolean hasCeiling();
    Biome getComputedBiome(int x, int y, int z);
    boolean isChunkLoaded(int x, int z);
    boolean loadChunk(int x, int z, boolean generate);
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(BoundingBox box);
    <T extends Entity> T spawn(Location l, Class<T> type, Consumer<? super T> function);
    Item dropItem(Location l, ItemStack item);
    void playSound(Location l, Sound sound, float volume, float pitch);
    <T> void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, T data);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable);
    /**
     * Paper's Environment also has CUSTOM, which this stub lacks.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
