// Stand-in for Paper's API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot, hotbarKey;
    private final ClickType click;
    private final InventoryAction action;
    private ItemStack current;
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) { this(view, type, slot, click, action, -1); }
    /**
     * type is discarded; Paper keeps it for getSlotType.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view); rawSlot = slot; this.click = click; this.action = action; hotbarKey = key;
    }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public int getHotbarButton() { return hotbarKey; }
    public Inventory getClickedInventory() {
        int top = transaction.getTopInventory().getSize();
        return rawSlot < 0 ? null : rawSlot < top ? transaction.getTopInventory() : transaction.getBottomInventory();
    }
    /**
     * Subtracts only the top size; Paper also reorders player-inventory slots, hotbar first.
     */
    public int getSlot() { int top = transaction.getTopInventory().getSize(); return rawSlot < top ? rawSlot : rawSlot - top; }
    public ItemStack getCurrentItem() {
        if (current == null && getClickedInventory() != null) current = getClickedInventory().getItem(getSlot());
        return current;
    }
    public ItemStack getCursor() { return transaction.getPlayer().getItemOnCursor(); }
}
