// Stand-in for Paper's API.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
