// Stand-in for Paper's API.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent extends BlockEvent {
    private int newCurrent;
    /**
     * oldCurrent is dropped here, so this stub has no getOldCurrent, unlike Paper, which keeps and
     * returns it.
     */
    public BlockRedstoneEvent(Block block, int oldCurrent, int newCurrent) { super(block); this.newCurrent = newCurrent; }
    public int getNewCurrent() { return newCurrent; }
    public void setNewCurrent(int c) { newCurrent = c; }
}
