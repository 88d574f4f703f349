// Stand-in for Paper's API.
package org.bukkit.event.inventory;

/**
 * Holds only some of Paper's inventory actions.
 */
public enum InventoryAction { NOTHING, PICKUP_ALL, PLACE_ALL, DROP_ALL_CURSOR, DROP_ONE_SLOT, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP }
