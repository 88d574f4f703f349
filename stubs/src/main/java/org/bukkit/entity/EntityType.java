// Stand-in for Paper's API.
package org.bukkit.entity;

public enum EntityType { PLAYER, ITEM, PHANTOM, ARROW, ARMOR_STAND }
