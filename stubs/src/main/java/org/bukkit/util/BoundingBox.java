// Stand-in for Paper's API.
package org.bukkit.util;

import org.bukkit.block.Block;

public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public static BoundingBox of(Block b) { return new BoundingBox(b.getX(), b.getY(), b.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1); }
    /**
     * A negative d can leave min above max here; Paper stops shrinking where the sides meet.
     */
    public BoundingBox expand(double d) { minX -= d; minY -= d; minZ -= d; maxX += d; maxY += d; maxZ += d; return this; }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxZ() { return maxZ; }
    public boolean overlaps(BoundingBox o) { return o.minX < maxX && o.maxX > minX && o.minY < maxY && o.maxY > minY && o.minZ < maxZ && o.maxZ > minZ; }
}
