// Stand-in for Paper's API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    private boolean cancel;
    /**
     * ignitingBlock is dropped; Bukkit keeps it for getIgnitingBlock.
     */
    public BlockBurnEvent(Block block, Block ignitingBlock) { super(block); }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
