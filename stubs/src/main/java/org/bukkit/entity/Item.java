// Stand-in for Paper's API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setOwner(java.util.UUID owner);
}
