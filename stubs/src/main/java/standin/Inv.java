// Stand-in for Paper's server.
package standin;

import java.util.*;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;

class Inv implements Inventory {
    private final InventoryType tipo;
    private final ItemStack[] slot;
    Supplier<InventoryHolder> padrone;
    private final Supplier<Location> luogo;
    int spazio;

    Inv(InventoryType tipo, int n, Supplier<InventoryHolder> padrone, Supplier<Location> luogo) {
        this.tipo = tipo; slot = new ItemStack[n]; spazio = n; this.padrone = padrone; this.luogo = luogo;
    }
    public int getSize() { return slot.length; }
    public ItemStack getItem(int i) { return slot[i]; }
    public void setItem(int i, ItemStack s) { slot[i] = s == null || s.getType().isAir() ? null : s; }
    public HashMap<Integer, ItemStack> addItem(ItemStack... cose) {
        HashMap<Integer, ItemStack> resto = new HashMap<>();
        for (int k = 0; k < cose.length; k++) {
            ItemStack s = cose[k].clone();
            for (int i = 0; i < spazio && s.getAmount() > 0; i++) {
                ItemStack x = getItem(i);
                if (x != null && x.isSimilar(s) && x.getAmount() < x.getMaxStackSize()) {
                    int n = Math.min(s.getAmount(), x.getMaxStackSize() - x.getAmount());
                    x.setAmount(x.getAmount() + n); s.setAmount(s.getAmount() - n);
                }
            }
            for (int i = 0; i < spazio && s.getAmount() > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack x = s.clone();
                x.setAmount(Math.min(s.getAmount(), s.getMaxStackSize()));
                setItem(i, x);
                s.setAmount(s.getAmount() - x.getAmount());
            }
            if (s.getAmount() > 0) resto.put(k, s);
        }
        return resto;
    }
    public ItemStack[] getContents() { ItemStack[] r = new ItemStack[getSize()]; for (int i = 0; i < r.length; i++) r[i] = getItem(i); return r; }
    public void setContents(ItemStack[] s) { for (int i = 0; i < getSize(); i++) setItem(i, i < s.length ? s[i] : null); }
    public InventoryType getType() { return tipo; }
    /**
     * The snapshot flag is ignored.
     */
    public InventoryHolder getHolder(boolean copia) { return padrone.get(); }
    public Location getLocation() { return luogo.get(); }

    static final class Giocatore extends Inv implements PlayerInventory {
        Giocatore(HumanEntity chi) { super(InventoryType.PLAYER, 41, () -> chi, chi::getLocation); spazio = 36; }
        /**
         * The held slot is fixed at 0, unlike Bukkit, where the main hand follows the selected
         * hotbar slot.
         */
        public ItemStack getItemInMainHand() { ItemStack s = getItem(0); return s == null ? new ItemStack(org.bukkit.Material.AIR) : s; }
        public void setItemInMainHand(ItemStack s) { setItem(0, s); }
        public ItemStack getItemInOffHand() { ItemStack s = getItem(40); return s == null ? new ItemStack(org.bukkit.Material.AIR) : s; }
        public ItemStack getItem(EquipmentSlot e) {
            return switch (e) { case HAND -> getItemInMainHand(); case OFF_HAND -> getItemInOffHand(); default -> getItem(36 + e.ordinal() - 2); };
        }
    }

    static final class Crafting extends Inv implements CraftingInventory {
        Crafting(HumanEntity chi) { super(InventoryType.CRAFTING, 5, () -> chi, chi::getLocation); }
        public ItemStack getResult() { return getItem(0); }
        public void setResult(ItemStack s) { setItem(0, s); }
        public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, 5); }
        public void setMatrix(ItemStack[] m) { for (int i = 0; i < 4; i++) setItem(i + 1, m[i]); }
    }

    static final class Doppio extends Inv {
        private final Inventory sx, dx;
        Doppio(Stato.Cassa a, Stato.Cassa b) {
            super(InventoryType.CHEST, 0, null, a.b::getLocation);
            sx = a.blocco(); dx = b.blocco();
            DoubleChest d = new DoubleChest(a, b, this);
            padrone = () -> d;
            spazio = getSize();
        }
        @Override public int getSize() { return sx.getSize() + dx.getSize(); }
        @Override public ItemStack getItem(int i) { return i < sx.getSize() ? sx.getItem(i) : dx.getItem(i - sx.getSize()); }
        @Override public void setItem(int i, ItemStack s) { if (i < sx.getSize()) sx.setItem(i, s); else dx.setItem(i - sx.getSize(), s); }
    }
}
