// Stand-in for Paper's API.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), CRAFTING(5), PLAYER(41), HOPPER(5), BARREL(27);
    private final int size;
    InventoryType(int size) { this.size = size; }
    public int getDefaultSize() { return size; }
    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE }
}
