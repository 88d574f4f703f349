// Stand-in for Paper's API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class PrepareItemCraftEvent extends InventoryEvent {
    private final CraftingInventory matrix;
    /**
     * isRepair is discarded, unlike Paper.
     */
    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) { super(view); matrix = what; }
    @Override public CraftingInventory getInventory() { return matrix; }
}
