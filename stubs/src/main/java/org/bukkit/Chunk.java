// Stand-in for Paper's API.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    default long getChunkKey() { return getChunkKey(getX(), getZ()); }
    static long getChunkKey(int x, int z) { return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32; }
}
