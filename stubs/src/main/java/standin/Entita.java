// Stand-in for Paper's server.
package standin;

import java.util.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.*;

public class Entita implements Entity {
    private final UUID id;
    private final EntityType tipo;
    Location dove;
    final Set<String> tag = new HashSet<>();
    Pdc pdc = new Pdc();
    boolean valido = true;
    /**
     * Every entity type starts with the same 0.6 by 1.8 box unless a subclass changes it, unlike
     * the per-type sizes in Minecraft.
     */
    double larghezza = 0.6, altezza = 1.8;

    Entita(EntityType tipo, UUID id, Location dove) { this.tipo = tipo; this.id = id; this.dove = dove.clone(); }
    Mondo mondo() { return (Mondo) dove.getWorld(); }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return tipo; }
    public String getName() { return tipo.name(); }
    public Location getLocation() { return dove.clone(); }
    public World getWorld() { return dove.getWorld(); }
    public boolean teleport(Location l) {
        if (valido && l.getWorld() != dove.getWorld()) { mondo().entita.remove(this); ((Mondo) l.getWorld()).entita.add(this); }
        dove = l.clone();
        return true;
    }
    public BoundingBox getBoundingBox() {
        return new BoundingBox(dove.getX() - larghezza / 2, dove.getY(), dove.getZ() - larghezza / 2, dove.getX() + larghezza / 2, dove.getY() + altezza, dove.getZ() + larghezza / 2);
    }
    public boolean isValid() { return valido && !isDead(); }
    /**
     * Stays false even after remove(), unlike Bukkit, where an entity marked for removal reports
     * dead.
     */
    public boolean isDead() { return false; }
    public void remove() { valido = false; mondo().entita.remove(this); }
    public boolean isInWater() { return dove.getBlock().getType() == Material.WATER; }
    public boolean isInsideVehicle() { return false; }
    /**
     * Fall distance and persistence are ignored here.
     */
    public void setFallDistance(float d) {}
    public void setPersistent(boolean p) {}
    public Set<String> getScoreboardTags() { return tag; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public void sendMessage(String s) {}
    public boolean isOp() { return false; }
    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + " " + dove + "}"; }

    static final class Oggetto extends Entita implements Item {
        private final ItemStack cosa;
        Oggetto(Location l, ItemStack cosa) { super(EntityType.ITEM, UUID.randomUUID(), l); this.cosa = cosa.clone(); larghezza = altezza = 0.25; }
        public ItemStack getItemStack() { return cosa.clone(); }
        public void setOwner(UUID id) {}
    }

    static final class Freccia extends Entita implements Arrow {
        private ProjectileSource tiratore;
        Freccia(Location l) { super(EntityType.ARROW, UUID.randomUUID(), l); larghezza = altezza = 0.5; }
        public ProjectileSource getShooter() { return tiratore; }
        public void setShooter(ProjectileSource s) { tiratore = s; }
        public void setPickupStatus(PickupStatus s) {}
    }
}
