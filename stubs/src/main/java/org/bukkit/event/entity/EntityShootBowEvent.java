// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.*;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final ItemStack consumable;
    private final Entity projectile;
    private boolean consume, cancel;
    /**
     * bow, hand and force are discarded; Paper returns them from getBow, getHand and getForce.
     */
    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, ItemStack consumable, Entity projectile, EquipmentSlot hand, float force, boolean consumeItem) {
        super(shooter); this.consumable = consumable; this.projectile = projectile; consume = consumeItem;
    }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public ItemStack getConsumable() { return consumable; }
    public Entity getProjectile() { return projectile; }
    public boolean shouldConsumeItem() { return consume; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
