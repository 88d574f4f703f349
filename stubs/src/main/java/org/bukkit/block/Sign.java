// Stand-in for Paper's API.
package org.bukkit.block;

import org.bukkit.block.sign.*;

public interface Sign extends TileState {
    SignSide getSide(Side side);
    boolean isWaxed();
    void setWaxed(boolean waxed);
}
