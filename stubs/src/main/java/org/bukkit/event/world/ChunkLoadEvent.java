// Stand-in for Paper's API.
package org.bukkit.event.world;

import org.bukkit.*;
import org.bukkit.event.Event;

public class ChunkLoadEvent extends Event {
    private final Chunk chunk;
    /**
     * Has no newChunk flag, unlike Paper.
     */
    public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }
    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
}
