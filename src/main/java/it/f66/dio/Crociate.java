/*
 * Tells whether a cult's crusade end time, in epoch milliseconds, still lies ahead.
 */
package it.f66.dio;

/** Le crociate dei culti. */
final class Crociate {

    /** Se la crociata del culto non è ancora finita. */
    boolean inCrociata(Modello.Divinita d) {
        return d.crociataFine > System.currentTimeMillis();
    }
}
