// Stand-in for Paper's API.
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancel;
    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> lines, Side side) { super(theBlock); player = thePlayer; this.lines = lines; this.side = side; }
    public Player getPlayer() { return player; }
    public Side getSide() { return side; }
    public Component line(int index) { return lines.get(index); }
    public void line(int index, Component line) { lines.set(index, line); }
    public String getLine(int index) { return LegacyComponentSerializer.legacySection().serialize(lines.get(index)); }
    public void setLine(int index, String line) { lines.set(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line)); }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
