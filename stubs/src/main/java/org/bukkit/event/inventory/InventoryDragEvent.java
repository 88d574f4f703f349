// Stand-in for Paper's API.
package org.bukkit.event.inventory;

import java.util.*;
import org.bukkit.inventory.*;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> slots;
    /**
     * newCursor and right are discarded, unlike Paper.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what); this.oldCursor = oldCursor; this.slots = slots;
    }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return slots.keySet(); }
}
