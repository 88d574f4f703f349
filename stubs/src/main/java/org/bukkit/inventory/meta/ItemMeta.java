// Stand-in for Paper's API.
package org.bukkit.inventory.meta;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    List<Component> lore();
    void lore(List<? extends Component> lore);
    ItemMeta clone();
}
