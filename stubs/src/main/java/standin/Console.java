// Stand-in for Paper's server.
package standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public final class Console implements ConsoleCommandSender {
    public final List<String> messaggi = Collections.synchronizedList(new ArrayList<>());
    public String getName() { return "CONSOLE"; }
    public void sendMessage(String s) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(s)); }
    /**
     * Messages are kept in messaggi as plain text, with formatting dropped.
     */
    @Override public void sendMessage(Component c) { String s = Giocatore.testo(c); messaggi.add(s); System.out.println("CONSOLE: " + s); }
    public boolean isOp() { return true; }
}
