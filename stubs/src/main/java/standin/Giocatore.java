// Stand-in for Paper's server.
package standin;

import java.util.*;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;

public final class Giocatore extends Vivente implements Player {
    final Profilo profilo;
    private final Inv.Giocatore inv = new Inv.Giocatore(this);
    private InventoryView vista = new Vista(new Inv.Crafting(this), inv, this);
    private ItemStack cursore;
    private int cibo = 20;
    private float sazieta = 5;
    private boolean accovacciato;
    boolean vola;
    private final List<String> messaggi = Collections.synchronizedList(new ArrayList<>());

    Giocatore(Profilo p, Location l) {
        super(EntityType.PLAYER, p.id, l);
        profilo = p; pdc = p.pdc;
        if (p.contenuto != null) inv.setContents(p.contenuto);
        mondo().entita.add(this);
    }

    public List<String> messaggi() { return messaggi; }
    public boolean visto(String testo) { synchronized (messaggi) { return messaggi.stream().anyMatch(m -> m.contains(testo)); } }
    void mostra(String riga) { messaggi.add(riga); System.out.println(getName() + ": " + riga); }
    static String testo(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /**
     * Messages, titles, action bars, books and sounds are only recorded as plain text in messaggi
     * and printed.
     */
    @Override public void sendMessage(Component c) { mostra(testo(c)); }
    @Override public void sendMessage(String s) { mostra(testo(LegacyComponentSerializer.legacySection().deserialize(s))); }
    @Override public void showTitle(Title t) { mostra("[title] " + testo(t.title()) + " | " + testo(t.subtitle())); }
    @Override public void sendActionBar(Component c) { mostra("[action bar] " + testo(c)); }
    @Override public void openBook(Book b) { mostra("[book] " + testo(b.title()) + ": " + String.join(" | ", b.pages().stream().map(Giocatore::testo).toList())); }
    public void playSound(Location l, Sound s, float volume, float pitch) { mostra("[sound] " + s); }
    /**
     * Particles and block damage are ignored.
     */
    public void spawnParticle(Particle p, Location l, int n, double dx, double dy, double dz, double extra) {}
    public void sendBlockDamage(Location l, float progress, int id) {}

    @Override public String getName() { return profilo.nome; }
    @Override public boolean isOp() { return profilo.op; }
    public void setOp(boolean op) { profilo.op = op; }
    /**
     * Counts as online only while this object is the one Server.corrente holds for its id.
     */
    public boolean isOnline() { return Server.corrente().online.get(getUniqueId()) == this; }
    public Player getPlayer() { return isOnline() ? this : null; }
    public boolean isSneaking() { return accovacciato; }
    public void setSneaking(boolean s) { accovacciato = s; }
    public boolean isFlying() { return vola; }
    public PlayerInventory getInventory() { return inv; }
    public ItemStack getItemOnCursor() { return cursore == null ? new ItemStack(Material.AIR) : cursore; }
    public void setItemOnCursor(ItemStack s) { cursore = s; }
    public InventoryView getOpenInventory() { return vista; }
    /**
     * No InventoryOpenEvent is fired, unlike Bukkit, where opening an inventory calls it.
     */
    public InventoryView openInventory(Inventory i) { mostra("[inventory] " + i.getType()); return vista = new Vista(i, inv, this); }
    public int getFoodLevel() { return cibo; }
    public void setFoodLevel(int c) { cibo = c; }
    public float getSaturation() { return sazieta; }
    public void setSaturation(float s) { sazieta = s; }

    record Vista(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {}
}
