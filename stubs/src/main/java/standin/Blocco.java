// Stand-in for Paper's server.
package standin;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;

record Blocco(Mondo mondo, int x, int y, int z) implements Block {
    public World getWorld() { return mondo; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(mondo, x, y, z); }
    public Material getType() { return mondo.dati(x, y, z).getMaterial(); }
    /**
     * The physics flag is ignored here, so no physics updates run even when fisica is true, unlike
     * Bukkit.
     */
    public void setType(Material m, boolean fisica) { mondo.imposta(x, y, z, Dati.di(m)); }
    public BlockData getBlockData() { return mondo.dati(x, y, z).clone(); }
    public void setBlockData(BlockData d, boolean fisica) { mondo.imposta(x, y, z, (Dati) d); }
    public BlockState getState(boolean copia) {
        String n = getType().name();
        return Tag.ALL_SIGNS.isTagged(getType()) ? new Stato.Cartello(this) : n.endsWith("CHEST") ? new Stato.Cassa(this)
                : Stato.CONTENITORI.contains(n) ? new Stato.Contenitore(this) : new Stato(this);
    }
    public Block getRelative(int dx, int dy, int dz) { return new Blocco(mondo, x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    public Biome getBiome() { return mondo.getComputedBiome(x, y, z); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { Material m = getType(); return m.isAir() || isLiquid() || Tag.ALL_SIGNS.isTagged(m) || m == Material.SHORT_GRASS; }
    public boolean isReplaceable() { Material m = getType(); return m.isAir() || isLiquid() || m == Material.SHORT_GRASS; }
    /**
     * Only sets the block to air and drops no items, unlike Bukkit, which spawns the block's
     * drops.
     */
    public boolean breakNaturally() { boolean c = !getType().isAir(); setType(Material.AIR, true); return c; }
    @Override public String toString() { return "Block{" + mondo.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
