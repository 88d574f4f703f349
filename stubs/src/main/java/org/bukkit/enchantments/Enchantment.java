// Stand-in for Paper's API.
package org.bukkit.enchantments;

public final class Enchantment {
    /**
     * Only SHARPNESS is defined in this stub.
     */
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    private final String key;
    private Enchantment(String key) { this.key = key; }
    @Override public String toString() { return "minecraft:" + key; }
}
