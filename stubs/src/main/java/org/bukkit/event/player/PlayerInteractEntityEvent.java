// Stand-in for Paper's API.
package org.bukkit.event.player;

import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final EquipmentSlot hand;
    private boolean cancel;
    /**
     * clickedEntity is discarded; Paper keeps it for getRightClicked.
     */
    public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) { super(who); this.hand = hand; }
    public EquipmentSlot getHand() { return hand; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
