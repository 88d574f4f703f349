// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private int level;
    private final ItemStack item;
    private boolean cancel;
    public FoodLevelChangeEvent(HumanEntity what, int level, ItemStack item) { super(what); this.level = level; this.item = item; }
    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    public int getFoodLevel() { return level; }
    /**
     * Bukkit clamps the level to 0 through 20, but this stub stores any value, so 25 stays 25.
     */
    public void setFoodLevel(int l) { level = l; }
    public ItemStack getItem() { return item; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
