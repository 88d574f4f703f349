// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.entity.*;

public class EntityTargetLivingEntityEvent extends EntityTargetEvent {
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target, TargetReason reason) { super(entity, target, reason); }
    @Override public LivingEntity getTarget() { return (LivingEntity) target; }
}
