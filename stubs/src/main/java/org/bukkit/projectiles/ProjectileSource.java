// Stand-in for Paper's API.
package org.bukkit.projectiles;

public interface ProjectileSource {}
