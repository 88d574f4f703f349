// Stand-in for Paper's API.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public interface AttributeInstance {
    double getValue();
    void addTransientModifier(AttributeModifier modifier);
    void removeModifier(NamespacedKey key);
}
