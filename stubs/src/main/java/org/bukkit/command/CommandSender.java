// Stand-in for Paper's API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    void sendMessage(String message);
    boolean isOp();
}
