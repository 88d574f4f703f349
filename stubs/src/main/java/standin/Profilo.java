// Stand-in for Paper's server.
package standin;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Profilo implements OfflinePlayer {
    final UUID id;
    String nome;
    boolean op;
    final Pdc pdc = new Pdc();
    /**
     * Kept in memory between esce and entra; nothing is written to disk.
     */
    Location dove;
    ItemStack[] contenuto;

    Profilo(UUID id, String nome) { this.id = id; this.nome = nome; }
    public String getName() { return nome; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return getPlayer() != null; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Player getPlayer() { return Bukkit.getPlayer(id); }
}
