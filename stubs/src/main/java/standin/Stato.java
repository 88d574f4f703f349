// Stand-in for Paper's server.
package standin;

import java.util.Set;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import org.bukkit.persistence.PersistentDataContainer;

class Stato implements BlockState {
    static final Set<String> CONTENITORI = Set.of("BARREL", "HOPPER");
    final Blocco b;
    private final Dati dati;
    Stato(Blocco b) { this.b = b; dati = b.mondo().dati(b.x(), b.y(), b.z()).clone(); }
    Tile tile() { return b.mondo().tile(b.x(), b.y(), b.z()); }
    public Block getBlock() { return b; }
    public Material getType() { return dati.getMaterial(); }
    public BlockData getBlockData() { return dati.clone(); }
    /**
     * The physics flag is ignored in this stub, whereas Paper runs physics updates on neighbouring
     * blocks when it is true.
     */
    public boolean update(boolean forza, boolean fisica) {
        if (!forza && b.getType() != getType()) return false;
        b.mondo().imposta(b.x(), b.y(), b.z(), dati);
        return true;
    }
    public PersistentDataContainer getPersistentDataContainer() { return tile().pdc; }

    static final class Cartello extends Stato implements Sign {
        Cartello(Blocco b) { super(b); }
        public SignSide getSide(Side s) { return tile().lati[s.ordinal()]; }
        public boolean isWaxed() { return tile().cerato; }
        public void setWaxed(boolean w) { tile().cerato = w; }
    }

    static class Contenitore extends Stato implements Container {
        Contenitore(Blocco b) { super(b); }
        Inventory blocco() {
            Tile t = tile();
            if (t.inv == null) {
                String n = getType().name();
                InventoryType tipo = n.endsWith("CHEST") ? InventoryType.CHEST : InventoryType.valueOf(n);
                t.inv = new Inv(tipo, tipo.getDefaultSize(), () -> (InventoryHolder) b.getState(false), b::getLocation);
            }
            return t.inv;
        }
        public Inventory getInventory() { return blocco(); }
    }

    static final class Cassa extends Contenitore implements Chest {
        Cassa(Blocco b) { super(b); }
        @Override public Inventory getInventory() {
            // Pairs with the first adjacent block of the same type, ignoring facing and chest
            // type, whereas Paper forms a double chest only from the block data's connection.
            for (BlockFace f : new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST}) {
                Block o = b.getRelative(f);
                if (o.getType() != getType()) continue;
                Cassa altra = (Cassa) o.getState(false);
                boolean prima = f == BlockFace.EAST || f == BlockFace.SOUTH;
                Cassa sx = prima ? this : altra, dx = prima ? altra : this;
                return new Inv.Doppio(sx, dx);
            }
            return blocco();
        }
    }
}
