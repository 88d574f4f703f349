// Stand-in for Paper's API.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

public interface Door extends Bisected, Directional, Openable {
    Hinge getHinge();
    void setHinge(Hinge hinge);
    enum Hinge { LEFT, RIGHT }
}
