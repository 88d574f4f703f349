// Stand-in for Paper's API.
package org.bukkit.event.inventory;

/**
 * Holds only some of Paper's click types.
 */
public enum ClickType { LEFT, SHIFT_LEFT, RIGHT, NUMBER_KEY, DROP, SWAP_OFFHAND }
