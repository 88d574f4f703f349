// Stand-in for Paper's API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancel;
    /**
     * yield is dropped; Bukkit returns it from getYield.
     */
    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) { super(what); this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
