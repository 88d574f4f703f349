// Stand-in for Paper's server.
package standin;

import org.bukkit.*;

/**
 * Only the world and coordinates are held.
 */
record Pezzo(Mondo mondo, int x, int z) implements Chunk {
    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return mondo; }
}
