/*
 * Tests the mission rules in Regole as plain static calls on hand-built lists, numbers and
 * lambdas, so no server or world is involved. Each random choice is passed in as a supplier that
 * returns a fixed double, so the same draw can be replayed at 0, at 0.5 and just under 1. The
 * tests share only TUTTE, every Prova value. They need no particular order.
 */
package it.f66.dio;

import static it.f66.dio.Regole.Prova.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class RegoleMissioneTest {

    /**
     * This is the enabled list for tiraProve. The three-trial check below expects SGUARDO and
     * CARTELLO in every draw, which relies on them being among the few values left outside the
     * recent list.
     */
    private static final List<Regole.Prova> TUTTE = List.of(Regole.Prova.values());

    /** Il crollo scende fino al vuoto, all'intoccabile o alla profondità; lì il terreno diventa terra. */
    @Test
    void crollo() {
        // The first number counts blocks that fall from the top. The count stops at an empty
        // string, at the "#" marker, at the depth or at the end of the list. The second number is
        // 1 only when the block right after the fallen ones is GRASS_BLOCK.
        assertArrayEquals(new int[]{2, 0}, Regole.crollo(List.of("GLASS", "GLASS", "", "STONE"), 6));
        assertArrayEquals(new int[]{1, 0}, Regole.crollo(List.of("GLASS", "#", "STONE"), 6));
        // Depth 2 stops the fall after two glass blocks, and the grass next in line turns to dirt.
        // With glass in that place, as in the next case, the second number stays 0.
        assertArrayEquals(new int[]{2, 1}, Regole.crollo(List.of("GLASS", "GLASS", "GRASS_BLOCK"), 2));
        assertArrayEquals(new int[]{2, 0}, Regole.crollo(List.of("GLASS", "GLASS", "GLASS"), 2));
        assertArrayEquals(new int[]{1, 0}, Regole.crollo(List.of("STONE"), 6));
        assertArrayEquals(new int[]{0, 0}, Regole.crollo(List.of(), 6));
    }

    /** Troppo bassi se fra i blocchi dall'appoggio in giù, entro la quota, c'è terreno naturale. */
    @Test
    void bassoSulTerreno() {
        List<String> fila = List.of("OAK_PLANKS", "GLASS", "GRASS_BLOCK");
        // With a quota of 3 the scan reaches GRASS_BLOCK at index 2. With 2 it sees only the
        // planks and the glass, so the quota counts blocks starting from index 0.
        assertTrue(Regole.bassoSulTerreno(fila, 3));
        assertFalse(Regole.bassoSulTerreno(fila, 2));
        assertFalse(Regole.bassoSulTerreno(List.of("GLASS"), 3));
        assertTrue(Regole.bassoSulTerreno(List.of("IRON_ORE"), 1));
        // Ore and plain terracotta count as natural ground, but glazed terracotta doesn't, so any
        // name match must keep the two apart.
        assertTrue(Regole.bassoSulTerreno(List.of("WHITE_TERRACOTTA"), 1));
        assertFalse(Regole.bassoSulTerreno(List.of("WHITE_GLAZED_TERRACOTTA"), 1));
    }

    /** Le prove tirate sono diverse, evitano le ultime finché ce ne sono altre e restano fra le accese. */
    @Test
    void tiraProveNonRipete() {
        // 0, a middle value and one just below 1 reach the first, a middle and the last pick of a
        // list. 1 itself is avoided, as Math.random never returns it.
        for (double caso : new double[]{0, 0.5, 0.9999999}) {
            List<Regole.Prova> due = Regole.tiraProve(2, List.of(FAME, CROLLO), TUTTE, () -> caso);
            assertEquals(2, new HashSet<>(due).size());
            assertFalse(due.contains(FAME) || due.contains(CROLLO), due.toString());
            // Four of the trials are recent, so a draw of three must be distinct and may fall back
            // on recent ones only when nothing else is left.
            List<Regole.Prova> tre = Regole.tiraProve(3, List.of(FAME, CROLLO, PHANTOM, ARCO), TUTTE, () -> caso);
            assertEquals(3, new HashSet<>(tre).size());
            assertTrue(tre.containsAll(List.of(SGUARDO, CARTELLO)), tre.toString());
            // The only enabled trial is also the recent one, and the draw never repeats. So asking
            // for two gives back just that one, fewer than asked.
            assertEquals(List.of(FAME), Regole.tiraProve(2, List.of(FAME), List.of(FAME), () -> caso));
        }
    }

    /** Una prova, due dal minuto delle due, tre da quello delle tre. */
    @Test
    void quanteProve() {
        assertEquals(1, Regole.quanteProve(0, 240_000, 420_000));
        assertEquals(1, Regole.quanteProve(239_999, 240_000, 420_000));
        // The thresholds are inclusive: 239_999 still gives one trial, and exactly 240_000 gives
        // two.
        assertEquals(2, Regole.quanteProve(240_000, 240_000, 420_000));
        assertEquals(3, Regole.quanteProve(420_000, 240_000, 420_000));
        // With both thresholds at zero, three trials apply from the very start.
        assertEquals(3, Regole.quanteProve(0, 0, 0));
    }

    /** Lo sguardo vale entro l'angolo, con una direzione di qualsiasi lunghezza, mai alle spalle. */
    @Test
    void guarda() {
        // The target at (10, 1, 0) is about 5.7 degrees off the look line and passes, while (10,
        // 2, 0) is about 11.3 degrees off and fails. This fits a limit of 10 degrees measured from
        // the look direction.
        assertTrue(Regole.guarda(0, 0, 0, 1, 0, 0, 10, 1, 0, 10));
        // A direction of length 0.1 gives the same answer as one of length 1, so callers need not
        // normalise it.
        assertTrue(Regole.guarda(0, 0, 0, 0.1, 0, 0, 10, 1, 0, 10));
        assertFalse(Regole.guarda(0, 0, 0, 1, 0, 0, 10, 2, 0, 10));
        assertFalse(Regole.guarda(0, 0, 0, 1, 0, 0, -10, 0, 0, 10));
        // Looking straight down from y 65 at a point 5 below and half a block aside gives 0.5 over
        // 5, again about 5.7 degrees.
        assertTrue(Regole.guarda(5, 65, 5, 0, -1, 0, 5.5, 60, 5, 10));
    }

    /** Il punto tirato resta nell'anello, anche dopo l'arrotondamento, e gira tutto attorno. */
    @Test
    void puntoNellAnello() {
        for (int[] anello : new int[][]{{50, 100}, {70, 80}, {3, 5}}) {
            for (double r1 = 0; r1 < 1; r1 += 0.01) {
                for (double r2 = 0; r2 < 1; r2 += 0.01) {
                    // The returned point is in whole numbers, so the bounds, ends included, must
                    // hold after rounding. The small 3..5 ring is where rounding matters most.
                    int[] o = Regole.puntoNellAnello(anello[0], anello[1], r1, r2);
                    double d = Math.hypot(o[0], o[1]);
                    assertTrue(d >= anello[0] && d <= anello[1], anello[0] + ".." + anello[1] + ": " + d);
                }
            }
        }
        // With r2 at 0 these fit an angle of r1 whole turns, cosine first and sine second. Half a
        // turn gives a negative first coordinate, and three quarters gives a negative second.
        assertTrue(Regole.puntoNellAnello(50, 100, 0.5, 0)[0] < 0);
        assertTrue(Regole.puntoNellAnello(50, 100, 0.75, 0)[1] < 0);
    }

    /** La strada passa sul mare se il mare sta lungo il percorso o alla fine; non conta la partenza. */
    @Test
    void passaSulMare() {
        Regole.Mare striscia = (x, z) -> x >= 20 && x < 30;
        assertTrue(Regole.passaSulMare(0, 0, 60, 0, striscia));
        assertTrue(Regole.passaSulMare(0, 0, 25, 0, striscia));
        assertFalse(Regole.passaSulMare(0, 0, 0, 60, striscia));
        // Only the starting cell is sea here, and the start is not counted.
        assertFalse(Regole.passaSulMare(25, 0, 25 + 60, 0, (x, z) -> x == 25));
        // Only the exact end of a diagonal road is sea, so the end must be tested by itself, not
        // just reached by stepping.
        assertTrue(Regole.passaSulMare(0, 0, 41, 37, (x, z) -> x == 41 && z == 37));
    }

    /** I ruderi stanno ogni tanti blocchi sulla strada, lontani dai due capi. */
    @Test
    void rovine() {
        // On a road of 100 with a step of 10 and a margin of 8, the points 10 through 90 are kept.
        // 0 and 100 are the ends themselves.
        List<int[]> dritta = Regole.rovine(0, 0, 100, 0, 10, 8);
        assertEquals(9, dritta.size());
        for (int i = 0; i < 9; i++) assertArrayEquals(new int[]{10 * (i + 1), 0}, dritta.get(i));
        // The road has length 100 along a 3-4-5 slope. The point at 5 along, (3, 4), is within 8
        // of the start and is dropped, so the first kept is at 10 along, (6, 8). In the same way
        // 95 along is dropped and the last is at 90 along, (54, 72).
        List<int[]> storta = Regole.rovine(0, 0, 60, 80, 5, 8);
        assertArrayEquals(new int[]{6, 8}, storta.get(0));
        assertArrayEquals(new int[]{54, 72}, storta.get(storta.size() - 1));
        // The only candidate, at 10, lies just 5 from the far end, so the margin leaves none.
        assertTrue(Regole.rovine(0, 0, 15, 0, 10, 8).isEmpty());
    }
}
