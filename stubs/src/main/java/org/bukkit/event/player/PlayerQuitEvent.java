// Stand-in for Paper's API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * quitMessage is discarded, unlike Paper.
     */
    public PlayerQuitEvent(Player who, Component quitMessage) { super(who); }
}
