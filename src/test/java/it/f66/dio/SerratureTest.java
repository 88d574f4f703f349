/*
 * Tests locks end to end on a simulated server. Each test writes optional config files into a
 * temporary folder through Banco, starts the plugin, then plays players' actions through Server:
 * placing, writing signs, clicking, breaking, commands and ticks. It then checks blocks, the
 * messages players saw and the plugin's lock store. banco.chiudi locks a container and returns its
 * Serratura, with the [KEY] sign one block toward positive z. accendi must run first in every
 * test, as it sets every field. After each test, any error the server recorded fails it.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Openable;
import org.bukkit.block.sign.Side;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Giocatore;
import standin.Server;

class SerratureTest {

    /**
     * JUnit gives each test a fresh empty folder, so saved lock files never carry over between
     * tests.
     */
    @TempDir File dir;
    Banco banco;
    Server s;
    Dio plugin;
    World w;

    /**
     * The arguments come in pairs, a relative path then its text, written before startup so the
     * plugin reads them as it starts. An odd count throws on the missing text.
     */
    private void accendi(String... file) throws IOException {
        banco = new Banco(dir, null);
        for (int i = 0; i < file.length; i += 2) banco.scrivi(file[i], file[i + 1]);
        plugin = banco.accendi();
        s = banco.s;
        w = s.mondo("world");
    }

    /**
     * The check is skipped only when a test failed before accendi. Otherwise logged errors fail a
     * test even when its asserts passed.
     */
    @AfterEach
    void senzaErrori() { if (banco != null) assertEquals(List.of(), banco.s.errori); }

    private Block b(int x, int y, int z) { return w.getBlockAt(x, y, z); }

    /**
     * Formatting is dropped so the line compares with plain strings. getState(false) reads the
     * live state instead of a snapshot.
     */
    private static String riga(Block cartello, int i) {
        return PlainTextComponentSerializer.plainText().serialize(((Sign) cartello.getState(false)).getSide(Side.FRONT).line(i));
    }

    /** Il cartello [KEY] chiude lo scrigno e si riscrive; rifiuti su un blocco già chiuso e nel limbo. */
    @Test
    void cartelloChiude() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna");
        Modello.Serratura l = banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        assertEquals(Server.id("Anna"), l.proprietario);
        assertEquals("[KEY]", riga(b(3, 65, 1), 0));
        assertEquals("Anna", riga(b(3, 65, 1), 1));
        // One tick is run before the wax check so that anything the lock scheduled for the next
        // tick has happened.
        s.tick(1);
        assertTrue(((Sign) b(3, 65, 1).getState(false)).isWaxed());
        // The message also shows the owner's lock count over a cap.
        assertTrue(anna.visto("Locked: chest. (1/10)"));

        // An east-facing wall sign at x 4 hangs on the chest at x 3, which is already locked. Its
        // first line is blanked and the writer is told the owner.
        s.piazza(anna, b(4, 65, 0), Material.OAK_WALL_SIGN, BlockFace.EAST);
        s.scrivi(anna, b(4, 65, 0), "[KEY]");
        assertEquals("", riga(b(4, 65, 0), 0));
        assertTrue(anna.visto("Already locked by Anna."));

        World limbo = s.mondo("limbo");
        anna.teleport(limbo.getSpawnLocation());
        s.piazza(anna, limbo.getBlockAt(3, 65, 0), Material.CHEST, BlockFace.SOUTH);
        s.piazza(anna, limbo.getBlockAt(3, 65, 1), Material.OAK_WALL_SIGN, BlockFace.SOUTH);
        // In the limbo world locking is refused. No lock exists there, and the total stays at the
        // one lock in world.
        s.scrivi(anna, limbo.getBlockAt(3, 65, 1), "[KEY]");
        assertNull(plugin.serrature.chiusa(limbo.getBlockAt(3, 65, 0)));
        assertTrue(anna.visto("Nothing can be locked in this world."));
        assertEquals(1, plugin.serrature.tutte.size());
    }

    /** Aprono il padrone e il fidato, l'estraneo no (e il padrone lo sa); la porta di ferro si apre a mano. */
    @Test
    void clicSulBloccoChiuso() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna"), bruno = s.entra("Bruno"), carlo = s.entra("Carlo");
        // Trust is added straight to the lock's list without a command, so the entry must have the
        // form vocePerGiocatore builds.
        banco.chiudi(anna, b(3, 65, 0), Material.CHEST).fiducia.add(Regole.vocePerGiocatore(bruno.getUniqueId(), "Bruno"));
        s.clicca(anna, b(3, 65, 0));
        s.clicca(bruno, b(3, 65, 0));
        assertTrue(anna.visto("[inventory] CHEST") && bruno.visto("[inventory] CHEST"));
        // For an outsider the click on the block is denied and no inventory opens. Carlo is told
        // the owner, and Anna is told who tried and at which coordinates.
        assertEquals(Event.Result.DENY, s.clicca(carlo, b(3, 65, 0)).useInteractedBlock());
        assertFalse(carlo.visto("[inventory]"));
        assertTrue(carlo.visto("Locked by Anna."));
        assertTrue(anna.visto("Carlo tried to open your chest at 3, 65, 0."));

        s.piazza(anna, b(6, 65, 0), Material.IRON_DOOR, BlockFace.SOUTH);
        s.piazza(anna, b(7, 65, 0), Material.OAK_SIGN, null);
        s.scrivi(anna, b(7, 65, 0), "[KEY]");
        // An iron door doesn't open by hand in the game. Here the owner's click opens it and plays
        // the iron door sound, so the lock opens it. The door is locked by the standing sign
        // placed next to it.
        s.clicca(anna, b(6, 65, 0));
        assertTrue(((Openable) b(6, 65, 0).getBlockData()).isOpen());
        assertTrue(anna.visto("[sound] BLOCK_IRON_DOOR_OPEN"));
    }

    /** Il clic sul cartello apre lo scrigno al padrone, non all'estraneo. */
    @Test
    void clicSulCartello() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna"), carlo = s.entra("Carlo");
        banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        // Clicking the sign acts on the chest it locks, with the same owner check.
        s.clicca(anna, b(3, 65, 1));
        assertTrue(anna.visto("[inventory] CHEST"));
        s.clicca(carlo, b(3, 65, 1));
        assertFalse(carlo.visto("[inventory]"));
        assertTrue(carlo.visto("Locked by Anna."));
    }

    /** L'estraneo non rompe; il blocco del cartello aspetta; rotture che potano, cartello rotto che libera. */
    @Test
    void rotture() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna"), carlo = s.entra("Carlo"), dora = s.entra("Dora");
        dora.setOp(true);
        // This chest, placed next to the one at x 3 before locking, makes a double chest, so the
        // lock covers two blocks.
        s.piazza(anna, b(4, 65, 0), Material.CHEST, BlockFace.SOUTH);
        Modello.Serratura l = banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        assertEquals(2, l.blocchi.size());
        assertFalse(s.rompi(carlo, b(4, 65, 0)));
        assertTrue(carlo.visto("Locked by Anna."));
        // The owner can't break the half that carries the sign while the sign stands, but she can
        // break the other half.
        assertFalse(s.rompi(anna, b(3, 65, 0)));
        assertTrue(anna.visto("Break the sign first."));
        assertTrue(s.rompi(anna, b(4, 65, 0)));
        // The broken half leaves the lock's block list only after a tick has run.
        s.tick(1);
        assertEquals(List.of("3,65,0"), l.blocchi.stream().map(p -> p[0] + "," + p[1] + "," + p[2]).toList());

        // An operator may break another player's sign, which frees the chest. The owner's message
        // gives the sign's coordinates, not the chest's.
        assertTrue(s.rompi(dora, b(3, 65, 1)));
        assertNull(plugin.serrature.chiusa(b(3, 65, 0)));
        assertTrue(dora.visto("Lock of Anna on the chest removed."));
        assertTrue(anna.visto("Dora removed your lock on the chest at 3, 65, 1."));

        banco.chiudi(anna, b(8, 65, 0), Material.BARREL);
        // Breaking the only block of a single barrel empties the lock. After a tick the lock is
        // dropped and its sign removed, leaving air.
        assertTrue(s.rompi(anna, b(8, 65, 0)));
        s.tick(1);
        assertEquals(List.of(), plugin.serrature.tutte);
        assertEquals(Material.AIR, b(8, 65, 1).getType());
    }

    /** L'esplosione risparmia la serratura; la tramoggia porta fuori da una serratura solo in una chiusa dallo stesso padrone; il distributore chiuso non getta. */
    @Test
    void esplosioniETramogge() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna");
        banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        // The list is mutable because listeners edit the event's block list. The chest and its
        // sign must be taken out while the unrelated block stays.
        List<Block> lista = new ArrayList<>(List.of(b(3, 65, 0), b(3, 65, 1), b(5, 64, 5)));
        Bukkit.getPluginManager().callEvent(new BlockExplodeEvent(b(5, 64, 5), lista, 1f));
        assertEquals(List.of(b(5, 64, 5)), lista);

        // setType with false skips physics updates, so the new hopper stays as placed and is not
        // locked.
        b(10, 65, 0).setType(Material.HOPPER, false);
        var cassa = ((Container) b(3, 65, 0).getState(false)).getInventory();
        var tramoggia = ((Container) b(10, 65, 0).getState(false)).getInventory();
        // Moving items out of the lock into another owner's hopper is cancelled, while moving them
        // in is allowed.
        var fuori = new InventoryMoveItemEvent(cassa, new ItemStack(Material.DIRT), tramoggia, true);
        var dentro = new InventoryMoveItemEvent(tramoggia, new ItemStack(Material.DIRT), cassa, true);
        Bukkit.getPluginManager().callEvent(fuori);
        Bukkit.getPluginManager().callEvent(dentro);
        assertTrue(fuori.isCancelled());
        assertFalse(dentro.isCancelled());

        banco.chiudi(anna, b(12, 65, 0), Material.HOPPER);
        var mia = new InventoryMoveItemEvent(cassa, new ItemStack(Material.DIRT), ((Container) b(12, 65, 0).getState(false)).getInventory(), true);
        assertNotNull(banco.chiudi(anna, b(14, 65, 0), Material.DISPENSER));
        var getto = new BlockDispenseEvent(b(14, 65, 0), new ItemStack(Material.ARROW), new Vector(0, 0, 0));
        // mia is built before the dispenser is locked but fired after, so it is checked with both
        // locks in place. A hopper locked by the same owner may take from the chest, while the
        // locked dispenser's shot is cancelled.
        Bukkit.getPluginManager().callEvent(mia);
        Bukkit.getPluginManager().callEvent(getto);
        assertFalse(mia.isCancelled());
        assertTrue(getto.isCancelled());
    }

    /** Lo scrigno del padrone accanto alla serratura vi entra; quello di un altro è rifiutato. */
    @Test
    void scrignoAccanto() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna"), carlo = s.entra("Carlo");
        Modello.Serratura l = banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        // Carlo's chest next to Anna's lock is refused, and the spot stays air.
        assertFalse(s.piazza(carlo, b(2, 65, 0), Material.CHEST, BlockFace.SOUTH));
        assertEquals(Material.AIR, b(2, 65, 0).getType());
        assertTrue(carlo.visto("You cannot place a chest beside a lock of Anna."));
        assertTrue(s.piazza(anna, b(4, 65, 0), Material.CHEST, BlockFace.SOUTH));
        // After a tick, the owner's neighbouring chest is part of the very same lock object.
        s.tick(1);
        assertSame(l, plugin.serrature.chiusa(b(4, 65, 0)));
        banco.chiudi(carlo, b(6, 65, 0), Material.CHEST);
        // Carlo's own lock at x 6 doesn't help him at x 5, which also touches Anna's chest at x 4.
        assertFalse(s.piazza(carlo, b(5, 65, 0), Material.CHEST, BlockFace.SOUTH));
    }

    /** /serratura info, fidati, lista, gli alias si e sf, le parole inglesi e il completamento. */
    @Test
    void comandi() throws IOException {
        accendi();
        Giocatore anna = s.entra("Anna");
        // Bruno exists only as an offline profile, so fidati must resolve names of players who
        // aren't online.
        s.giocatoreOffline(Server.id("Bruno"), "Bruno");
        Modello.Serratura l = banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        // info acts on the block Anna is looking at.
        s.guarda(anna, b(3, 65, 0));
        s.comando(anna, "serratura info");
        assertTrue(anna.visto("chest of Anna at 3, 65, 0."));
        assertTrue(anna.visto("Nobody else is trusted."));
        s.comando(anna, "serratura fidati Bruno");
        assertTrue(anna.visto("Bruno is now trusted."));
        assertEquals(List.of(Regole.vocePerGiocatore(Server.id("Bruno"), "Bruno")), l.fiducia);
        // The alias sf goes through the same trust path and refuses a duplicate.
        s.comando(anna, "sf Bruno");
        assertTrue(anna.visto("Bruno is already trusted."));
        s.comando(anna, "si");
        assertTrue(anna.visto("Trusted: Bruno"));
        // English subcommands such as untrust and list work beside the Italian ones.
        s.comando(anna, "serratura untrust Bruno");
        assertEquals(List.of(), l.fiducia);
        s.comando(anna, "serratura list");
        // The list comes as a book, and each entry gives the type and the sign's world and
        // coordinates.
        assertTrue(anna.visto("[book] : chest"));
        assertTrue(anna.visto("world 3 65 1"));

        // Completion offers English subcommands, then names and rank: entries after sf, then all
        // as the third word.
        assertEquals(List.of("trust"), s.completa(anna, "serratura tr"));
        assertTrue(s.completa(anna, "sf ").containsAll(List.of("Anna", "rank:Faithful")));
        assertEquals(List.of("all"), s.completa(anna, "sf Bruno a"));
    }

    /** Un file per proprietario, riletto al riavvio; il file vecchio migra e sparisce. */
    @Test
    void persistenza() throws IOException {
        String bruno = Server.id("Bruno").toString();
        // The files are seeded in the old layout: one lock file and one template file for Bruno.
        // Startup must merge them into a single file named after his uuid.
        accendi("serrature/world%3A0%3A0.yml", "serrature:\n  '0':\n    mondo: world\n    cartello: 20,65,1\n"
                + "    blocchi: ['20,65,0']\n    tipo: chest\n    proprietario: " + bruno + "\n    nome: Bruno\n",
                "serrature/%23modelli.yml", "modelli:\n  " + bruno + ": ['culto:Zeus']\n");
        assertEquals(List.of(bruno + ".yml"), List.of(new File(dir, "serrature").list()));
        // The log line counts the two old files read and the one lock moved.
        assertTrue(s.log.contains("INFO Locks moved to one file per player: 2 old files, 1 locks."));
        List<String> fiducia = List.of(Regole.vocePerGiocatore(Server.id("Bruno"), "Bruno"), "grado:Zeus:DEVOTO");
        // Anna gets a player entry and a rank entry, so the reload can be checked to keep both, in
        // order.
        banco.chiudi(s.entra("Anna"), b(3, 65, 0), Material.CHEST).fiducia.addAll(fiducia);

        // The checks after the restart rely on what was saved to dir.
        plugin = banco.riavvia();
        assertTrue(new File(dir, "serrature/" + Server.id("Anna") + ".yml").exists());
        assertEquals(List.of("Anna", "Bruno"), plugin.serrature.tutte.stream().map(l -> l.nome).sorted().toList());
        assertEquals(List.of("culto:Zeus"), plugin.serrature.modelli.get(Server.id("Bruno")));
        assertEquals(fiducia, plugin.serrature.tutte.stream().filter(l -> l.nome.equals("Anna")).findFirst().get().fiducia);
    }

    /** Chi esce da una fazione perde le serrature nella sua casa, non le altre. */
    @Test
    void esceDallaFazione() throws IOException {
        // This sets up faction Rossi, led by Anna with Bruno as a member. Its home spans x 0..10
        // and z -10..10 in world.
        accendi("fazioni/rossi.yml", "nome: Rossi\nleader: " + Server.id("Anna") + "\nmembri:\n  "
                + Server.id("Anna") + ": Anna\n  " + Server.id("Bruno") + ": Bruno\n"
                + "casa: {mondo: world, min-x: 0, min-z: -10, max-x: 10, max-z: 10}\n");
        Giocatore anna = s.entra("Anna");
        banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        banco.chiudi(anna, b(20, 65, 0), Material.CHEST);
        // Only the lock at x 3 lies inside the home, so cleaning Anna out removes one lock along
        // with its sign. The lock at x 20 stays.
        assertEquals(1, plugin.fazioni.pulisci(anna.getUniqueId(), "Anna", plugin.pulizia));
        assertEquals(List.of(20), plugin.serrature.tutte.stream().map(l -> l.sx).toList());
        assertEquals(Material.AIR, b(3, 65, 1).getType());
    }

    /** Il coniuge del padrone apre anche senza voci di fiducia; una porta doppia si chiude intera, con la sua anta gemella. */
    @Test
    void coniugeEPortaDoppia() throws IOException {
        // Anna, in cult Zeus, has Bruno as spouse. No trust entry is ever added, yet he opens her
        // chest.
        accendi("dei/zeus.yml", "nome: Zeus\nmembri:\n  " + Server.id("Anna")
                + ": {nome: Anna, grado: PAPA, coniuge: " + Server.id("Bruno") + "}\n");
        Giocatore anna = s.entra("Anna"), bruno = s.entra("Bruno"), carlo = s.entra("Carlo");
        banco.chiudi(anna, b(3, 65, 0), Material.CHEST);
        s.clicca(bruno, b(3, 65, 0));
        assertTrue(bruno.visto("[inventory] CHEST"));

        // Four two-high doors stand at x 10..13, with hinges right on even x and left on odd.
        for (int x = 10; x <= 13; x++)
            for (String meta : List.of("bottom", "top"))
                b(x, meta.equals("top") ? 66 : 65, 0).setBlockData(Bukkit.createBlockData("minecraft:oak_door[facing=south,half="
                        + meta + ",hinge=" + (x % 2 == 0 ? "right" : "left") + "]"), false);
        s.piazza(anna, b(11, 65, 1), Material.OAK_SIGN, null);
        s.scrivi(anna, b(11, 65, 1), "[KEY]");
        // The sign in front of x 11 locks the pair at x 10 and 11, all four halves. Even the top
        // half of x 10 finds it.
        Modello.Serratura porta = plugin.serrature.chiusa(b(10, 66, 0));
        assertNotNull(porta);
        assertEquals(4, porta.blocchi.size());
        // x 12 touches x 11 but stays outside the lock.
        assertNull(plugin.serrature.chiusa(b(12, 65, 0)));
        // Carlo's click on the twin's top half is denied, and the bottom stays closed.
        assertEquals(Event.Result.DENY, s.clicca(carlo, b(10, 66, 0)).useInteractedBlock());
        assertFalse(((Openable) b(10, 65, 0).getBlockData()).isOpen());
    }
}
