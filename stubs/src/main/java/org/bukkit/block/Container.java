// Stand-in for Paper's API.
package org.bukkit.block;

import org.bukkit.inventory.*;

public interface Container extends TileState, InventoryHolder {}
