// Stand-in for Paper's API.
package org.bukkit.block;

import org.bukkit.*;

public enum Biome {
    /**
     * Only eight biomes exist here; the game has many more.
     */
    PLAINS, FOREST, DESERT, BADLANDS, OCEAN, DEEP_OCEAN, RIVER, SNOWY_PLAINS;
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
}
