// Stand-in for Paper's API.
package org.bukkit.event.block;

import org.bukkit.block.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.*;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replaced;
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean cancel;
    /**
     * placedAgainst and canBuild are dropped, unlike Bukkit, which keeps them for getBlockAgainst
     * and canBuild.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock); replaced = replacedBlockState; item = itemInHand; player = thePlayer; this.hand = hand;
    }
    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public BlockState getBlockReplacedState() { return replaced; }
    public ItemStack getItemInHand() { return item; }
    public EquipmentSlot getHand() { return hand; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
