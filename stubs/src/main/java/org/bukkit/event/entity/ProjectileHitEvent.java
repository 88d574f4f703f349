// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private final Entity hitEntity;
    private final Block hitBlock;
    private final BlockFace hitFace;
    private boolean cancel;
    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) { super(projectile); this.hitEntity = hitEntity; this.hitBlock = hitBlock; this.hitFace = hitFace; }
    @Override public Projectile getEntity() { return (Projectile) entity; }
    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitFace; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
