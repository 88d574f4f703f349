// Stand-in for Paper's API.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState(boolean useSnapshot);
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
    Biome getBiome();
    boolean isLiquid();
    boolean isPassable();
    boolean isReplaceable();
    boolean breakNaturally();
}
