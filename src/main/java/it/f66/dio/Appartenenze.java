/*
 * Scans every cult the plugin holds and collects those where the player has any tie: member,
 * banned, invited or pledged. The list follows the plugin's cult order and is empty when none
 * match.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A quali culti è legato un giocatore. */
final class Appartenenze {

    private final Dio plugin;

    Appartenenze(Dio plugin) {
        this.plugin = plugin;
    }

    /** I culti in cui il giocatore è membro, bandito, invitato o in pegno. */
    List<Modello.Divinita> di(UUID id) {
        List<Modello.Divinita> esito = new ArrayList<>();
        for (Modello.Divinita d : plugin.dei.values()) {
            if (d.membri.containsKey(id) || d.banditi.containsKey(id)
                    || d.inviti.containsKey(id) || d.pegni.containsKey(id)) esito.add(d);
        }
        return esito;
    }
}
