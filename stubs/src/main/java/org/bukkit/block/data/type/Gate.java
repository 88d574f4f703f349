// Stand-in for Paper's API.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

public interface Gate extends Directional, Openable {}
