// Stand-in for Paper's API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.*;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private final List<Block> blocks;
    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) { super(block, direction); this.blocks = blocks; }
    public List<Block> getBlocks() { return blocks; }
}
