// Stand-in for Paper's API.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    void setPickupStatus(PickupStatus status);
    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
