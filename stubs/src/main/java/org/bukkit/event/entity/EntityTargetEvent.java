// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    protected Entity target;
    private boolean cancel;
    /**
     * reason is discarded; Paper keeps it for getReason.
     */
    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) { super(entity); this.target = target; }
    public Entity getTarget() { return target; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
    public enum TargetReason { CLOSEST_PLAYER, CUSTOM }
}
