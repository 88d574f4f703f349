// Stand-in for Paper's API.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    InventoryType getType();
    InventoryHolder getHolder(boolean useSnapshot);
    Location getLocation();
}
