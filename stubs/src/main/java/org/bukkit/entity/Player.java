// Stand-in for Paper's API.
package org.bukkit.entity;

import org.bukkit.*;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isFlying();
    void playSound(Location l, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra);
    void sendBlockDamage(Location l, float progress, int sourceId);
}
