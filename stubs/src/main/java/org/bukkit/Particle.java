// Stand-in for Paper's API.
package org.bukkit;

public enum Particle { BLOCK, END_ROD, HAPPY_VILLAGER }
