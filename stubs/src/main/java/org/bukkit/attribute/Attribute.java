// Stand-in for Paper's API.
package org.bukkit.attribute;

public enum Attribute { MOVEMENT_SPEED, JUMP_STRENGTH }
