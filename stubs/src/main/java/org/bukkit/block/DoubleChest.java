// Stand-in for Paper's API.
package org.bukkit.block;

import org.bukkit.inventory.*;

public class DoubleChest implements InventoryHolder {
    private final Chest left, right;
    private final Inventory inventory;
    public DoubleChest(Chest left, Chest right, Inventory inventory) { this.left = left; this.right = right; this.inventory = inventory; }
    public Inventory getInventory() { return inventory; }
    /**
     * Ignores useSnapshot; Paper makes a fresh snapshot when it is true.
     */
    public InventoryHolder getLeftSide(boolean useSnapshot) { return left; }
    public InventoryHolder getRightSide(boolean useSnapshot) { return right; }
}
