// Stand-in for Paper's API.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.*;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location l);
    BoundingBox getBoundingBox();
    boolean isValid();
    boolean isDead();
    void remove();
    boolean isInWater();
    boolean isInsideVehicle();
    void setFallDistance(float distance);
    void setPersistent(boolean persistent);
    Set<String> getScoreboardTags();
}
