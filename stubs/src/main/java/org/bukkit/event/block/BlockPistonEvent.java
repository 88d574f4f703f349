// Stand-in for Paper's API.
package org.bukkit.event.block;

import org.bukkit.block.*;
import org.bukkit.event.Cancellable;

/**
 * Bukkit's version also reports whether the piston is sticky.
 */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;
    private boolean cancel;
    public BlockPistonEvent(Block block, BlockFace direction) { super(block); this.direction = direction; }
    public BlockFace getDirection() { return direction; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
