// Stand-in for Paper's server.
package standin;

import java.util.*;
import org.bukkit.*;
import org.bukkit.attribute.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.util.RayTraceResult;

public class Vivente extends Entita implements LivingEntity {
    double salute = 20, occhi = 1.62;
    private final Map<Attribute, Attributo> attributi = new EnumMap<>(Attribute.class);
    LivingEntity bersaglio;

    Vivente(EntityType tipo, UUID id, Location dove) { super(tipo, id, dove); }
    public Location getEyeLocation() { return getLocation().add(0, occhi, 0); }
    public Block getTargetBlockExact(int max) {
        Location o = getEyeLocation();
        RayTraceResult r = o.getWorld().rayTraceBlocks(o, o.getDirection(), max, FluidCollisionMode.NEVER, false);
        return r == null ? null : r.getHitBlock();
    }
    public boolean isInLava() { return dove.getBlock().getType() == Material.LAVA; }
    /**
     * Always false in this stub, while Paper reports whether the entity is actually gliding.
     */
    public boolean isGliding() { return false; }
    @Override public boolean isDead() { return salute <= 0; }
    public void setRemoveWhenFarAway(boolean r) {}
    public AttributeInstance getAttribute(Attribute a) { return attributi.computeIfAbsent(a, Attributo::new); }
    public LivingEntity getTarget() { return bersaglio; }
    public void setTarget(LivingEntity t) { bersaglio = t; }

    static final class Fantasma extends Vivente implements Phantom {
        Fantasma(Location l) { super(EntityType.PHANTOM, UUID.randomUUID(), l); altezza = 0.5; larghezza = 0.9; occhi = 0.3; }
        /**
         * Ignored in this stub, unlike Paper, where the flag changes whether the phantom burns in
         * daylight.
         */
        public void setShouldBurnInDay(boolean b) {}
    }

    static final class Supporto extends Vivente implements ArmorStand {
        Supporto(Location l) { super(EntityType.ARMOR_STAND, UUID.randomUUID(), l); larghezza = 0.5; altezza = 1.975; }
    }

    static final class Attributo implements AttributeInstance {
        private final double base;
        private final Map<NamespacedKey, AttributeModifier> mod = new LinkedHashMap<>();
        Attributo(Attribute tipo) { base = switch (tipo) { case MOVEMENT_SPEED -> 0.1; case JUMP_STRENGTH -> 0.42; default -> 20; }; }
        public double getValue() {
            double v = base, s = 0, m = 1;
            for (AttributeModifier a : mod.values()) switch (a.getOperation()) {
                case ADD_NUMBER -> v += a.getAmount();
                case ADD_SCALAR -> s += a.getAmount();
                case MULTIPLY_SCALAR_1 -> m *= 1 + a.getAmount();
            }
            // Unlike the game, this stub does not clamp the result to the attribute's allowed
            // range.
            return v * (1 + s) * m;
        }
        public void addTransientModifier(AttributeModifier a) { mod.put(a.getKey(), a); }
        public void removeModifier(NamespacedKey k) { mod.remove(k); }
    }
}
