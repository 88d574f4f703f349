// Stand-in for Paper's API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * joinMessage is discarded, unlike Paper.
     */
    public PlayerJoinEvent(Player playerJoined, Component joinMessage) { super(playerJoined); }
}
