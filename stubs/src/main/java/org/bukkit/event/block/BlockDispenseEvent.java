// Stand-in for Paper's API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    private ItemStack item;
    private boolean cancel;
    /**
     * velocity is dropped; Bukkit keeps it for getVelocity.
     */
    public BlockDispenseEvent(Block block, ItemStack dispensed, Vector velocity) { super(block); item = dispensed; }
    public ItemStack getItem() { return item; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
