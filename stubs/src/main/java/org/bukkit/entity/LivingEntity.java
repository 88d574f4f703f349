// Stand-in for Paper's API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    boolean isInLava();
    boolean isGliding();
    void setRemoveWhenFarAway(boolean remove);
}
