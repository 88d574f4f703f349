// Stand-in for Paper's API.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();
    void setResult(ItemStack result);
    ItemStack[] getMatrix();
    void setMatrix(ItemStack[] contents);
}
