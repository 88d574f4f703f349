// Stand-in for Paper's API.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, STONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, WATER, LAVA, BEDROCK, BARRIER, SHORT_GRASS, OAK_PLANKS, GLASS,
    EMERALD_BLOCK, GOLD_BLOCK, QUARTZ_PILLAR, SMOOTH_SANDSTONE, SCAFFOLDING, DECORATED_POT, CHEST, TRAPPED_CHEST, BARREL, HOPPER, DISPENSER, DROPPER,
    OAK_DOOR, SPRUCE_DOOR, IRON_DOOR, OAK_TRAPDOOR, IRON_TRAPDOOR, OAK_FENCE_GATE, OAK_SIGN, SPRUCE_SIGN, OAK_WALL_SIGN,
    SPRUCE_WALL_SIGN, OAK_HANGING_SIGN, SPRUCE_HANGING_SIGN, OAK_WALL_HANGING_SIGN,
    SPRUCE_WALL_HANGING_SIGN, ARROW, SPECTRAL_ARROW, TIPPED_ARROW, BOW, IRON_SWORD, SHIELD, BUNDLE;
    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
    /**
     * Bukkit gives each material its own hardness (dirt 0.5, water 100); here every other block is
     * 1.5 and fluids are 0.
     */
    public float getHardness() { return this == BEDROCK || this == BARRIER ? -1 : isAir() || this == WATER || this == LAVA ? 0 : 1.5f; }
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        for (Material m : values()) if (m.name().equals(n)) return m;
        return null;
    }
}
