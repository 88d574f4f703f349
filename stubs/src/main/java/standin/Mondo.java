// Stand-in for Paper's server.
package standin;

import java.util.*;
import java.util.function.Consumer;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.*;
import org.bukkit.util.Vector;

public final class Mondo implements World {
    private final String nome;
    private final Map<Long, Dati> blocchi = new HashMap<>();
    final Map<Long, Tile> tile = new HashMap<>();
    private final Map<Long, Biome> biomi = new HashMap<>();
    private final Set<Long> scaricati = new HashSet<>();
    final List<Entita> entita = new ArrayList<>();
    public Biome bioma = Biome.PLAINS;
    public Location spawn = new Location(this, 0.5, 65, 0.5);

    Mondo(String nome) { this.nome = nome; }

    static long chiave(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    Dati dati(int x, int y, int z) {
        Dati d = blocchi.get(chiave(x, y, z));
        // Unset blocks follow a fixed flat layout: bedrock at -64, stone up to 63, grass at 64 and
        // air elsewhere, unlike generated terrain.
        return d != null ? d : Dati.di(y < -64 || y > 64 ? Material.AIR : y == -64 ? Material.BEDROCK : y < 64 ? Material.STONE : Material.GRASS_BLOCK);
    }

    void imposta(int x, int y, int z, Dati d) {
        long k = chiave(x, y, z);
        if (dati(x, y, z).getMaterial() != d.getMaterial()) tile.remove(k);
        blocchi.put(k, d.clone());
    }

    Tile tile(int x, int y, int z) { return tile.computeIfAbsent(chiave(x, y, z), k -> new Tile()); }
    public void bioma(int x, int z, Biome b) { biomi.put(chiave(x, 0, z), b); }
    public void scarica(int cx, int cz) { scaricati.add(Chunk.getChunkKey(cx, cz)); }

    public String getName() { return nome; }
    public Environment getEnvironment() { return nome.endsWith("_nether") ? Environment.NETHER : nome.endsWith("_the_end") ? Environment.THE_END : Environment.NORMAL; }
    public Block getBlockAt(int x, int y, int z) { return new Blocco(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public int getHighestBlockYAt(int x, int z) {
        int y = 319;
        while (y > -64 && dati(x, y, z).getMaterial().isAir()) y--;
        return y;
    }
    public Location getSpawnLocation() { return spawn.clone(); }
    public int getMinHeight() { return -64; }
    public int getSeaLevel() { return 63; }
    public boolean hasCeiling() { return getEnvironment() == Environment.NETHER; }
    public Biome getComputedBiome(int x, int y, int z) { return biomi.getOrDefault(chiave(x, 0, z), bioma); }
    /**
     * Every chunk counts as loaded unless scarica marked it.
     */
    public boolean isChunkLoaded(int x, int z) { return !scaricati.contains(Chunk.getChunkKey(x, z)); }
    public boolean loadChunk(int x, int z, boolean generate) {
        if (scaricati.remove(Chunk.getChunkKey(x, z))) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Pezzo(this, x, z)));
        return true;
    }
    public List<Player> getPlayers() { return entita.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }
    public Collection<Entity> getNearbyEntities(BoundingBox box) { return entita.stream().filter(e -> e.getBoundingBox().overlaps(box)).map(e -> (Entity) e).toList(); }
    public <T extends Entity> T spawn(Location l, Class<T> tipo, Consumer<? super T> f) {
        // Types that neither Vivente class can satisfy get an Entita.Freccia, so tipo.cast throws
        // for them, unlike Bukkit, which spawns the requested type.
        T t = tipo.cast(tipo.isAssignableFrom(Vivente.Fantasma.class) ? new Vivente.Fantasma(l)
                : tipo.isAssignableFrom(Vivente.Supporto.class) ? new Vivente.Supporto(l) : new Entita.Freccia(l));
        if (f != null) f.accept(t);
        entita.add((Entita) t);
        return t;
    }
    public Item dropItem(Location l, ItemStack item) { Entita.Oggetto o = new Entita.Oggetto(l, item); entita.add(o); return o; }
    public void playSound(Location l, Sound s, float volume, float pitch) {
        for (Player p : getPlayers()) if (p.getLocation().distance(l) <= 16 * Math.max(1, volume)) p.playSound(l, s, volume, pitch);
    }
    /**
     * Particles are ignored.
     */
    public <T> void spawnParticle(Particle p, Location l, int n, double dx, double dy, double dz, T data) {}

    public RayTraceResult rayTraceBlocks(Location da, Vector dir, double max, FluidCollisionMode fluidi, boolean passabili) {
        Vector d = dir.clone().normalize().multiply(0.01), v = da.toVector();
        Block prima = null;
        for (double t = 0; t <= max; t += 0.01, v.add(d)) {
            Block b = getBlockAt((int) Math.floor(v.getX()), (int) Math.floor(v.getY()), (int) Math.floor(v.getZ()));
            // FluidCollisionMode.SOURCE_ONLY passes through liquids as NEVER does here, unlike
            // Bukkit, where it hits source blocks.
            if (b.equals(prima) || b.getType().isAir() || (b.isLiquid() ? fluidi != FluidCollisionMode.ALWAYS : passabili && b.isPassable())) { prima = b; continue; }
            BlockFace f = null;
            for (BlockFace x : BlockFace.values()) if (x.ordinal() < 6 && b.getRelative(x).equals(prima)) f = x;
            return new RayTraceResult(b, f);
        }
        return null;
    }
}
