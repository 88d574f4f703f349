// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private final Item item;
    private boolean cancel;
    /**
     * remaining is discarded; Paper keeps it for getRemaining.
     */
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) { super(entity); this.item = item; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem() { return item; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
