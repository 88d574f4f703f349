// Stand-in for Paper's API.
package org.bukkit.entity;

public interface Phantom extends Mob {
    void setShouldBurnInDay(boolean burn);
}
