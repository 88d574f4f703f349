// Stand-in for Paper's server.
package standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.sign.SignSide;

final class Tile {
    final Lato[] lati = {new Lato(), new Lato()};
    boolean cerato;
    Inv inv;
    final Pdc pdc = new Pdc();

    static final class Lato implements SignSide {
        private final List<Component> righe = new ArrayList<>(List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()));
        public List<Component> lines() { return Collections.unmodifiableList(righe); }
        public Component line(int i) { return righe.get(i); }
        public void line(int i, Component c) { righe.set(i, c); }
        public String getLine(int i) { return LegacyComponentSerializer.legacySection().serialize(righe.get(i)); }
        public void setLine(int i, String s) { righe.set(i, LegacyComponentSerializer.legacySection().deserialize(s)); }
        /**
         * The flag is discarded in this stub, unlike Paper, which stores it on the side.
         */
        public void setGlowingText(boolean g) {}
    }
}
