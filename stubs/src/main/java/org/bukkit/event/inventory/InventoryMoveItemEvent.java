// Stand-in for Paper's API.
package org.bukkit.event.inventory;

import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source, destination;
    private final ItemStack item;
    private boolean cancel;
    /**
     * didSourceInitiate is discarded; Paper uses it for getInitiator.
     */
    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
        source = sourceInventory; item = itemStack; destination = destinationInventory;
    }
    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    public ItemStack getItem() { return item; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
