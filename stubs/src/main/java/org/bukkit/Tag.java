// Stand-in for Paper's API.
package org.bukkit;

import java.util.function.Predicate;

public interface Tag<T> {
    boolean isTagged(T item);
    /**
     * Membership here comes from material name suffixes, whereas Paper reads tags from the
     * server's registry.
     */
    private static Tag<Material> nomi(Predicate<String> p) { return m -> m != null && p.test(m.name()); }
    Tag<Material> ALL_SIGNS = nomi(n -> n.endsWith("_SIGN"));
    Tag<Material> WALL_SIGNS = nomi(n -> n.endsWith("_WALL_SIGN"));
    Tag<Material> STANDING_SIGNS = nomi(n -> n.endsWith("_SIGN") && !n.contains("WALL") && !n.contains("HANGING"));
    Tag<Material> DOORS = nomi(n -> n.endsWith("_DOOR"));
    Tag<Material> TRAPDOORS = nomi(n -> n.endsWith("_TRAPDOOR"));
    Tag<Material> FENCE_GATES = nomi(n -> n.endsWith("_FENCE_GATE"));
    Tag<Material> ITEMS_SWORDS = nomi(n -> n.endsWith("_SWORD"));
}
