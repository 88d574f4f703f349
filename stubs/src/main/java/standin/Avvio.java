// Stand-in for Paper's server.
package standin;

import java.io.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.Player;

// java -cp "stubs/target/stubs-1.0.jar:stubs/target/lib/*" standin.Avvio target/dio-1.0.jar [data folder, ./run]
public final class Avvio {
    public static void main(String[] a) throws Exception {
        Server s = Server.avvia(new File(a.length > 1 ? a[1] : "run"));
        s.carica(new File(a[0]));
        s.abilita();
        BlockingQueue<String> righe = new LinkedBlockingQueue<>();
        Thread t = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try { for (String r; (r = in.readLine()) != null; ) righe.add(r.trim()); } catch (IOException ignored) {}
            righe.add("stop");
        });
        t.setDaemon(true);
        t.start();
        for (long dopo = System.nanoTime(); ; dopo += 50_000_000L) {
            for (String r; (r = righe.poll()) != null; ) {
                if (r.equals("stop")) { s.disabilita(); System.exit(0); }
                try { if (!r.isEmpty()) esegui(s, r); } catch (RuntimeException e) { System.out.println("? " + e); }
            }
            s.tick(1);
            Thread.sleep(Math.max(0, (dopo + 50_000_000L - System.nanoTime()) / 1_000_000L));
        }
    }

    private static void esegui(Server s, String r) {
        String[] p = r.split(" ", 3);
        String v = p[0];
        // Words in this list act out player actions, which Paper's console has no commands for;
        // any other line, or one with no name after the word, runs as a console command.
        if (!" join quit as place sign click break look move op ".contains(" " + v + " ") || p.length < 2) { s.comando(s.console, r); return; }
        if (v.equals("join")) { s.entra(p[1]); return; }
        if (v.equals("op")) { s.giocatoreOffline(Server.id(p[1]), p[1]).op = true; return; }
        Player g = Bukkit.getPlayerExact(p[1]);
        if (g == null) { System.out.println("? " + p[1] + " is not online"); return; }
        if (v.equals("quit")) { s.esce(g); return; }
        if (v.equals("as")) { System.out.println("-> " + s.comando(g, p[2])); return; }
        String[] q = p[2].split(" ", 4), m = q.length > 3 ? q[3].split(" ") : new String[] {""};
        Block b = g.getWorld().getBlockAt(Integer.parseInt(q[0]), Integer.parseInt(q[1]), Integer.parseInt(q[2]));
        Object esito = switch (v) {
            case "place" -> s.piazza(g, b, Material.valueOf(m[0].toUpperCase()), m.length > 1 ? BlockFace.valueOf(m[1].toUpperCase()) : null);
            case "sign" -> s.scrivi(g, b, q[3].split("\\|", -1));
            case "click" -> !s.clicca(g, b).isCancelled();
            case "break" -> s.rompi(g, b);
            case "move" -> s.muovi(g, b.getLocation().add(0.5, 0, 0.5));
            default -> { s.guarda(g, b); yield true; }
        };
        System.out.println("-> " + esito);
    }
}
