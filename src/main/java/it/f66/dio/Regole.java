/*
 * Pure helpers with no server access: time shifting, rank checks, trust lists kept as prefixed
 * strings, name and alias handling, and the geometry, sampling and block rules of the airborne
 * mission. Trust entries are built by the voce* methods and parsed back by fidato, cambiaFiducia
 * and descriviVoce through their prefix and their first and last colons, so all of them must keep
 * one format. The mission helpers take plain coordinates, material names, a Mare callback and a
 * DoubleSupplier instead of world objects, so their results depend only on their arguments, plus
 * the clock in sposta.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import org.bukkit.command.CommandSender;

/** Regole pure, senza server: tempi, fiducia, nomi e conti della missione. */
final class Regole {

    /** Le prove della missione dei sospesi. */
    enum Prova {
        FAME, CROLLO, PHANTOM, ARCO, SGUARDO, CARTELLO;

        /** La prova dal nome, senza badare alle maiuscole; null se ignota. */
        static Prova di(String nome) {
            for (Prova p : values()) if (p.name().equalsIgnoreCase(nome)) return p;
            return null;
        }
    }

    /** I tipi di missione. */
    enum Missione { SOSPESO }

    /** Se in quel punto c'è il mare. */
    interface Mare { boolean test(int x, int z); }

    // ---------- tempi e gradi ----------

    /** Sposta un istante in avanti, non oltre adesso; 0 (mai) resta 0. */
    static long sposta(long t, long di) {
        // The cap keeps a shifted time out of the future: with t five seconds ago and di ten
        // seconds, the result is now, not five seconds ahead. Zero marks "never" and stays zero.
        return t == 0 ? 0 : Math.min(t + di, System.currentTimeMillis());
    }

    /** Se il grado arriva almeno al minimo. */
    static boolean almeno(Modello.Grado g, Modello.Grado minimo) {
        // Ranks compare by declaration order in Modello.Grado, so later constants rank higher; a
        // null grade never qualifies, while a null minimum would throw.
        return g != null && g.ordinal() >= minimo.ordinal();
    }

    /** La riga di un cartello senza colori, senza spazi ai lati, in maiuscolo. */
    static String normalizzaRiga(String riga) {
        // The pattern drops an '&' or '§' followed by one format code character (0-9, a-f, k-o, r,
        // x, either case) before trimming; Locale.ROOT keeps upper-casing independent of the
        // server locale. Example: "&a [Key] " gives "[KEY]", and null gives "".
        return riga == null ? "" : riga.replaceAll("(?i)[&§][0-9a-fk-orx]", "").trim().toUpperCase(Locale.ROOT);
    }

    // ---------- fiducia ----------

    /** Se una delle voci dà fiducia al giocatore, al suo culto, al suo grado o alla sua fazione. */
    static boolean fidato(List<String> fiducia, UUID chi, String culto, Modello.Grado grado, String fazione) {
        // Player entries are "g:<uuid>:<name>"; matching only up to the colon after the uuid
        // ignores the stored name, so a renamed player still matches.
        String mio = "g:" + chi + ":";
        for (String v : fiducia) {
            if (v.startsWith(mio)) return true;
            if (culto != null && v.equalsIgnoreCase(vocePerCulto(culto))) return true;
            if (fazione != null && v.equalsIgnoreCase(vocePerFazione(fazione))) return true;
            // For "grado:Sole:PAPA" fine is 10, so the cult part is substring(6, 10) = "Sole";
            // fine > 6 requires that part to be non-empty.
            int fine = v.lastIndexOf(':');
            // "grado:<cult>:<RANK>" admits that rank and above in that cult.
            if (culto != null && v.startsWith("grado:") && fine > 6
                    && v.substring(6, fine).equalsIgnoreCase(culto)) {
                Modello.Grado minimo = Modello.Grado.daNome(v.substring(fine + 1));
                if (minimo != null && almeno(grado, minimo)) return true;
            }
        }
        return false;
    }

    /** Aggiunge o toglie una voce; vero se la lista è cambiata. La voce di un
     *  giocatore sostituisce quella più vecchia dello stesso uuid. */
    static boolean cambiaFiducia(List<String> lista, String voce, boolean aggiungi) {
        if (aggiungi && lista.contains(voce)) return false;
        // For a player entry the key is everything through the last colon, "g:<uuid>:", so an
        // older entry for the same uuid under another name is replaced.
        String giocatore = voce.startsWith("g:") ? voce.substring(0, voce.lastIndexOf(':') + 1) : null;
        boolean tolte = lista.removeIf(v -> giocatore != null ? v.startsWith(giocatore) : v.equalsIgnoreCase(voce));
        if (aggiungi) lista.add(voce);
        // An add always reports a change, since exact duplicates already returned false; a remove
        // reports whether anything matched.
        return aggiungi || tolte;
    }

    static String vocePerGiocatore(UUID id, String nome) { return "g:" + id + ":" + nome; }

    static String vocePerCulto(String nome) { return "culto:" + nome; }

    static String vocePerGrado(String culto, Modello.Grado grado) { return "grado:" + culto + ":" + grado.name(); }

    static String vocePerFazione(String nome) { return "fazione:" + nome; }

    /** Il nome leggibile di una voce di fiducia. */
    static String descriviVoce(String voce) {
        int primo = voce.indexOf(':'), ultimo = voce.lastIndexOf(':');
        if (primo < 0) return voce;
        String resto = voce.substring(primo + 1);
        switch (voce.substring(0, primo)) {
            case "g": return voce.substring(ultimo + 1);
            case "culto": return Lang.t(null, "trust.cult", "name", resto);
            case "fazione": return Lang.t(null, "trust.faction", "name", resto);
            case "grado":
                if (ultimo == primo) return voce;
                Modello.Grado g = Modello.Grado.daNome(voce.substring(ultimo + 1));
                // "grado:Sole:PAPA" shows the PAPA rank text with cult "Sole"; a rank name that
                // does not resolve is shown raw.
                return Lang.t(null, "trust.rank", "rank", g == null ? voce.substring(ultimo + 1) : g.testo(null),
                        "cult", voce.substring(primo + 1, ultimo));
            default: return voce;
        }
    }

    // ---------- nomi e argomenti ----------

    /** La parola del tipo di blocco chiuso, dal nome del materiale. */
    static String nomeBlocco(String materiale) {
        // Suffix tests cover every wood variant, e.g. "OAK_DOOR" gives "door" and
        // "SPRUCE_FENCE_GATE" gives "gate"; anything unmatched becomes the lowercase name,
        // "FURNACE" gives "furnace".
        if (materiale.endsWith("CHEST")) return "chest";
        if (materiale.endsWith("TRAPDOOR")) return "trapdoor";
        if (materiale.endsWith("_DOOR")) return "door";
        if (materiale.endsWith("FENCE_GATE")) return "gate";
        if (materiale.equals("BARREL")) return "barrel";
        if (materiale.equals("BARRIER")) return "backpack";
        return materiale.toLowerCase(Locale.ROOT);
    }

    /** Il nome tradotto del tipo, o il tipo stesso. */
    static String nomeTipo(CommandSender s, String tipo) {
        String chiave = "type." + tipo;
        String testo = Lang.t(s, chiave);
        return testo.equals(chiave) ? tipo : testo;
    }

    /** Gli alias del comando serratura: "si" è info, "sf" è fidati. */
    static String[] argomentiSerratura(String alias, String[] args) {
        String primo = alias.equalsIgnoreCase("si") ? "info" : alias.equalsIgnoreCase("sf") ? "fidati" : null;
        if (primo == null) return args;
        // Prepends the implied subcommand: alias "sf" with {"add", "Bruno"} becomes {"fidati",
        // "add", "Bruno"}.
        String[] nuovi = new String[args.length + 1];
        nuovi[0] = primo;
        System.arraycopy(args, 0, nuovi, 1, args.length);
        return nuovi;
    }

    // ---------- missione dei sospesi ----------

    /** Uno scarto {dx, dz} a distanza fra min e max: angolo da r1, raggio da r2. */
    static int[] puntoNellAnello(int min, int max, double r1, double r2) {
        // The radius keeps 0.71 from both edges when it can, so rounding to whole blocks stays in
        // the ring.
        double margine = Math.min(0.71, (max - min) / 2.0);
        // With min 70 and max 80 the margin is 0.71, so raggio runs from 70.71 at r2 = 0 to 79.29
        // at r2 = 1. A ring narrower than 1.42 makes the margin half its width, and raggio is
        // always the middle.
        double raggio = min + margine + r2 * (max - min - 2 * margine);
        double angolo = r1 * 2 * Math.PI;
        return new int[]{(int) Math.round(Math.cos(angolo) * raggio), (int) Math.round(Math.sin(angolo) * raggio)};
    }

    /** Se la strada dritta passa sul mare, provata ogni 8 blocchi e alla fine. */
    static boolean passaSulMare(int x1, int z1, int x2, int z2, Mare mare) {
        // One sample per started 8 blocks, at least one so a zero-length road still tests its end.
        // A 20-block road gives 3 samples, at 6.67, 13.33 and 20 blocks; the start point itself is
        // never tested.
        int passi = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, z2 - z1) / 8));
        for (int i = 1; i <= passi; i++) {
            if (mare.test((int) Math.round(x1 + (x2 - x1) * (double) i / passi),
                    (int) Math.round(z1 + (z2 - z1) * (double) i / passi))) return true;
        }
        return false;
    }

    /** I punti {x, z} ogni {@code ogni} blocchi lungo la strada, lasciando {@code margine} ai due capi. */
    static List<int[]> rovine(int ax, int az, int px, int pz, int ogni, int margine) {
        List<int[]> punti = new ArrayList<>();
        double lunga = Math.hypot(px - ax, pz - az);
        // Example: ogni 10, margine 8, lunga 75 gives d = 10 to 60 (70 exceeds 67), six points. A
        // zero length never enters the loop, so the division below never sees zero.
        for (double d = ogni; d <= lunga - margine; d += ogni) {
            if (d < margine) continue;
            punti.add(new int[]{(int) Math.round(ax + (px - ax) * d / lunga), (int) Math.round(az + (pz - az) * d / lunga)});
        }
        return punti;
    }

    /** Se fra i blocchi dall'appoggio in giù (quota) c'è terreno naturale: troppo bassi. */
    static boolean bassoSulTerreno(List<String> fila, int quota) {
        for (int i = 0; i < Math.min(quota, fila.size()); i++) if (terreno(fila.get(i))) return true;
        return false;
    }

    /** Quante prove insieme: una, due dopo dueMillis, tre dopo treMillis. */
    static int quanteProve(long passato, long dueMillis, long treMillis) {
        // Thresholds are inclusive: with dueMillis 60000 and treMillis 120000, passato 90000 gives
        // 2 and 120000 gives 3.
        return passato >= treMillis ? 3 : passato >= dueMillis ? 2 : 1;
    }

    /** n prove diverse fra le accese, evitando le vecchie finché ce ne sono altre. */
    static List<Prova> tiraProve(int n, List<Prova> vecchie, List<Prova> accese, DoubleSupplier caso) {
        // nuove holds enabled trials not used last time, ripetute the enabled ones that were; both
        // are copies, so accese and vecchie stay unchanged.
        List<Prova> nuove = new ArrayList<>(accese), ripetute = new ArrayList<>(accese);
        nuove.removeAll(vecchie);
        ripetute.retainAll(vecchie);
        List<Prova> tirate = new ArrayList<>();
        // Stops at n picks or when both pools are empty, so fewer than n come back when too few
        // are enabled; repeats are drawn only once every fresh trial is taken.
        while (tirate.size() < n && !(nuove.isEmpty() && ripetute.isEmpty())) {
            List<Prova> da = nuove.isEmpty() ? ripetute : nuove;
            // Each pick leaves its pool, so no trial is drawn twice unless accese lists it twice.
            // The index is floor(r times size), clamped in case the supplier returns 1.0: size 3
            // and r 0.5 give index 1.
            tirate.add(da.remove(Math.min(da.size() - 1, (int) (caso.getAsDouble() * da.size()))));
        }
        return tirate;
    }

    /**
     * Il crollo sotto un blocco rotto. La fila va dal blocco sotto in giù: "" vuoto, "#"
     * intoccabile, altrimenti il materiale. Cade la colonna piena fino al primo vuoto o
     * intoccabile, al massimo {@code profondo} blocchi; se ci si ferma sul terreno naturale, quello
     * diventa terra. Ritorna {quanti diventano aria, 1 se il seguente diventa terra}.
     */
    static int[] crollo(List<String> fila, int profondo) {
        int n = 0;
        while (n < profondo && n < fila.size() && !fila.get(n).isEmpty() && !fila.get(n).equals("#")) n++;
        // Example: glass, glass, GRASS_BLOCK below the broken block with profondo 2 stops n at 2,
        // and the grass is terrain, giving {2, 1}. With profondo 3 the grass falls too, n reaches
        // the end of the list and the second value is 0.
        return new int[]{n, n < fila.size() && terreno(fila.get(n)) ? 1 : 0};
    }

    private static final Set<String> TERRENO = Set.of(
            "GRASS_BLOCK", "DIRT", "COARSE_DIRT", "ROOTED_DIRT", "PODZOL", "MYCELIUM", "DIRT_PATH", "FARMLAND",
            "MUD", "CLAY", "MOSS_BLOCK", "STONE", "DEEPSLATE", "GRANITE", "DIORITE", "ANDESITE", "TUFF", "CALCITE",
            "BEDROCK", "SAND", "RED_SAND", "GRAVEL", "SANDSTONE", "RED_SANDSTONE", "TERRACOTTA", "SNOW_BLOCK",
            "ICE", "PACKED_ICE", "BLUE_ICE", "NETHERRACK", "SOUL_SAND", "SOUL_SOIL", "BASALT", "BLACKSTONE",
            "CRIMSON_NYLIUM", "WARPED_NYLIUM", "END_STONE", "DRIPSTONE_BLOCK", "MAGMA_BLOCK");

    /** Se il materiale è terreno naturale: terra, erba, pietra, sabbia, ghiaia, minerali... */
    static boolean terreno(String materiale) {
        // "IRON_ORE" is terrain by suffix and "RED_TERRACOTTA" by the terracotta rule, while
        // "WHITE_GLAZED_TERRACOTTA" is excluded.
        return TERRENO.contains(materiale) || materiale.endsWith("_ORE")
                || (materiale.endsWith("_TERRACOTTA") && !materiale.endsWith("GLAZED_TERRACOTTA"));
    }

    /** Se il bersaglio sta entro {@code gradi} dalla direzione dello sguardo. */
    static boolean guarda(double ex, double ey, double ez, double dx, double dy, double dz,
                          double tx, double ty, double tz, double gradi) {
        double vx = tx - ex, vy = ty - ey, vz = tz - ez;
        double prodotto = dx * vx + dy * vy + dz * vz;
        double lunghezze = Math.sqrt((dx * dx + dy * dy + dz * dz) * (vx * vx + vy * vy + vz * vz));
        // Comparing the dot product with the lengths times cos(gradi) avoids a division, so a zero
        // vector gives 0 on both sides and the result is true. Looking straight at the target with
        // gradi 30 compares a cosine of 1 against 0.866.
        return prodotto >= lunghezze * Math.cos(Math.toRadians(gradi));
    }
}
