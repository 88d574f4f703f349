// Stand-in for Paper's server.
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.block.sign.Side;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;

public final class Server implements org.bukkit.Server, PluginManager, BukkitScheduler {
    private static Server corrente;
    public static Server corrente() { return corrente; }

    public final File cartella;
    public final Map<String, Mondo> mondi = new LinkedHashMap<>();
    public final Map<UUID, Giocatore> online = new LinkedHashMap<>();
    public final Map<UUID, Profilo> profili = new LinkedHashMap<>();
    public final Map<String, Command> comandi = new HashMap<>();
    public final Console console = new Console();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final List<Throwable> errori = Collections.synchronizedList(new ArrayList<>());
    public volatile long tickCorrente;
    public int raggioSpawn = 16;
    public record Carico(String nome, File cartella, ClassLoader loader) {}
    public Carico carico;
    /** Held so the logger (weakly kept by java.util.logging) keeps its handler. */
    private Logger logger;
    private JavaPlugin plugin;
    private boolean acceso;
    private record Gestore(Listener l, Method m, EventPriority p, boolean ignora, Class<?> tipo) {}
    private final List<Gestore> gestori = new ArrayList<>();
    private final List<Compito> compiti = new ArrayList<>();
    private final List<Future<?>> asincroni = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService fili = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "async"); t.setDaemon(true); return t; });
    private int ultimoId;

    private Server(File cartella) { this.cartella = cartella; }

    public static Server avvia(File cartella) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        corrente = new Server(cartella);
        corrente.mondo("world");
        return corrente;
    }

    public Mondo mondo(String nome) { return mondi.computeIfAbsent(nome, Mondo::new); }
    public JavaPlugin plugin() { return plugin; }
    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public boolean abilitato(Plugin p) { return acceso && p == plugin; }
    private void attivo(Plugin p) { if (!abilitato(p)) throw new IllegalStateException("Plugin attempted to register task while disabled"); }

    // ----- plugin: plugin.yml on the classpath (tests) or in a jar (starter) -----

    public JavaPlugin carica() { return carica(Thread.currentThread().getContextClassLoader()); }
    public JavaPlugin carica(File jar) throws IOException { return carica(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader())); }

    private JavaPlugin carica(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader u && u.findResource("plugin.yml") != null ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        try (InputStream in = url.openStream()) {
            YamlConfiguration yml = new YamlConfiguration();
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String nome = yml.getString("name");
            Logger l = logger = Logger.getLogger(nome);
            for (Handler h : l.getHandlers()) l.removeHandler(h);
            l.addHandler(new Handler() {
                // Records only the level and the raw message; log parameters are not formatted
                // into the text.
                public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
                public void flush() {}
                public void close() {}
            });
            carico = new Carico(nome, cartella, loader);
            plugin = (JavaPlugin) Class.forName(yml.getString("main"), true, loader).getDeclaredConstructor().newInstance();
            var c = yml.getConfigurationSection("commands");
            if (c != null) for (String n : c.getKeys(false)) {
                Command cmd = new Command(n);
                comandi.put(n.toLowerCase(), cmd);
                Object a = yml.get("commands." + n + ".aliases");
                for (Object x : a instanceof List<?> v ? v : a == null ? List.of() : List.of(a)) comandi.putIfAbsent(x.toString().toLowerCase(), cmd);
            }
            return plugin;
        } catch (Exception e) { throw new IllegalStateException("Cannot load the plugin", e); }
    }

    /**
     * No PluginEnableEvent is fired, unlike Bukkit.
     */
    public void abilita() { acceso = true; plugin.onEnable(); }

    public void disabilita() {
        acceso = false;
        try { plugin.onDisable(); } finally {
            synchronized (compiti) { compiti.clear(); }
            synchronized (gestori) { gestori.clear(); }
            attendiAsincroni();
        }
    }

    // ----- events -----

    public void registerEvents(Listener l, Plugin p) {
        synchronized (gestori) {
            // Only methods declared on the listener's own class are scanned, unlike Bukkit, which
            // also takes inherited public handlers; the plugin argument is ignored.
            for (Method m : l.getClass().getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                gestori.add(new Gestore(l, m, h.priority(), h.ignoreCancelled(), m.getParameterTypes()[0]));
            }
            gestori.sort(Comparator.comparing(Gestore::p));
        }
    }

    public void callEvent(Event e) {
        List<Gestore> copia;
        synchronized (gestori) { copia = new ArrayList<>(gestori); }
        for (Gestore g : copia) {
            // Matching by isInstance lets a handler for a supertype receive subclass events, where
            // Bukkit routes each event through its own class's HandlerList.
            if (!g.tipo.isInstance(e) || g.ignora && e instanceof Cancellable c && c.isCancelled()) continue;
            // Handler exceptions are printed and also kept in errori.
            try { g.m.invoke(g.l, e); }
            catch (InvocationTargetException x) { errore("Could not pass " + e.getClass().getSimpleName() + " to " + g.m, x.getCause()); }
            catch (IllegalAccessException x) { throw new IllegalStateException(x); }
        }
    }

    private void errore(String cosa, Throwable t) { System.err.println(cosa); t.printStackTrace(); errori.add(t); }

    // ----- scheduler: tick() runs the tasks due; asynchronous tasks run on other threads -----

    private final class Compito implements BukkitTask {
        final int id = ++ultimoId;
        final Runnable r;
        long quando;
        final long periodo;
        volatile boolean annullato;
        Compito(Plugin p, Runnable r, long ritardo, long periodo) {
            attivo(p);
            this.r = r; quando = tickCorrente + Math.max(1, ritardo); this.periodo = periodo;
            synchronized (compiti) { compiti.add(this); }
        }
        public void cancel() { annullato = true; }
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return new Compito(p, r, 1, 0); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long ritardo) { return new Compito(p, r, ritardo, 0); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long ritardo, long periodo) { return new Compito(p, r, ritardo, Math.max(1, periodo)); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        attivo(p);
        asincroni.add(fili.submit(() -> { try { r.run(); } catch (Throwable t) { errore("Asynchronous task failed", t); } }));
        return () -> {};
    }

    /**
     * Time advances only when tick is called, so scheduled tasks never run on their own.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tickCorrente++;
            List<Compito> dovuti;
            synchronized (compiti) {
                compiti.removeIf(c -> c.annullato);
                dovuti = compiti.stream().filter(c -> c.quando <= tickCorrente).sorted(Comparator.comparingLong((Compito c) -> c.quando).thenComparingInt(c -> c.id)).toList();
            }
            for (Compito c : dovuti) {
                if (c.annullato) continue;
                if (c.periodo > 0) c.quando += c.periodo; else c.annullato = true;
                try { c.r.run(); } catch (Throwable t) { errore("Task " + c.id + " failed", t); }
            }
        }
    }

    public void attendiAsincroni() {
        while (true) {
            Future<?> f;
            synchronized (asincroni) { asincroni.removeIf(Future::isDone); if (asincroni.isEmpty()) return; f = asincroni.get(0); }
            try { f.get(30, TimeUnit.SECONDS); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    // ----- players -----

    public static UUID id(String nome) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8)); }

    public Profilo giocatoreOffline(UUID id, String nome) {
        Profilo p = profili.computeIfAbsent(id, k -> new Profilo(k, nome));
        p.nome = nome;
        return p;
    }

    public OfflinePlayer offline(UUID id) { Giocatore g = online.get(id); return g != null ? g : profili.getOrDefault(id, new Profilo(id, null)); }

    /**
     * Only PlayerJoinEvent fires; the pre-login and login events that Bukkit calls first are
     * skipped, and the join message is not broadcast.
     */
    public Giocatore entra(String nome) {
        Profilo pr = giocatoreOffline(id(nome), nome);
        Giocatore g = new Giocatore(pr, pr.dove != null ? pr.dove : mondo("world").getSpawnLocation());
        online.put(pr.id, g);
        callEvent(new PlayerJoinEvent(g, Component.text(nome + " joined the game")));
        return g;
    }

    public void esce(Player p) {
        callEvent(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game")));
        Giocatore g = online.remove(p.getUniqueId());
        g.profilo.dove = g.getLocation();
        g.profilo.contenuto = g.getInventory().getContents();
        g.mondo().entita.remove(g);
    }

    // ----- commands: a line with or without the slash -----

    public boolean comando(CommandSender chi, String riga) {
        String[] p = riga.replaceFirst("^/", "").split(" ", -1);
        Command c = comandi.get(p[0].toLowerCase());
        if (c == null) { chi.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        // plugin.onCommand is called directly, so executors set with setExecutor and command
        // permissions are ignored.
        try { return plugin.onCommand(chi, c, p[0], Arrays.copyOfRange(p, 1, p.length)); }
        catch (RuntimeException e) { errore("Unhandled exception executing command '" + riga + "'", e); return false; }
    }

    public List<String> completa(CommandSender chi, String riga) {
        String[] p = riga.replaceFirst("^/", "").split(" ", -1);
        Command c = comandi.get(p[0].toLowerCase());
        List<String> r = c == null ? null : plugin.onTabComplete(chi, c, p[0], Arrays.copyOfRange(p, 1, p.length));
        // A null completion gives an empty list, unlike Bukkit, which then offers online player
        // names.
        return r == null ? List.of() : r;
    }

    // ----- what players do -----

    public boolean piazza(Player p, Block b, Material m, BlockFace faccia) {
        BlockState prima = b.getState(false), primaSopra = b.getRelative(BlockFace.UP).getState(false);
        Dati d = Dati.di(m);
        if (faccia != null && d instanceof Directional) d.setFacing(faccia);
        if (faccia != null && d instanceof Rotatable) d.setRotation(faccia);
        b.setBlockData(d, false);
        if (d instanceof org.bukkit.block.data.type.Door) {
            d.setHalf(Bisected.Half.TOP);
            b.getRelative(BlockFace.UP).setBlockData(d, false);
        }
        ItemStack mano = p.getInventory().getItemInMainHand();
        ItemStack item = mano.getType() == m ? mano : new ItemStack(m);
        BlockPlaceEvent e = new BlockPlaceEvent(b, prima, b.getRelative(BlockFace.DOWN), item, p, true, EquipmentSlot.HAND);
        callEvent(e);
        if (e.isCancelled()) { prima.update(true, false); primaSopra.update(true, false); return false; }
        if (item == mano) mano.setAmount(mano.getAmount() - 1);
        if (mano.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        return true;
    }

    /**
     * The event fires even when the block is not a sign, and only the front side is written.
     */
    public boolean scrivi(Player p, Block b, String... righe) {
        List<Component> l = new ArrayList<>();
        for (int i = 0; i < 4; i++) l.add(Component.text(i < righe.length ? righe[i] : ""));
        SignChangeEvent e = new SignChangeEvent(b, p, l, Side.FRONT);
        callEvent(e);
        if (e.isCancelled() || !(b.getState(false) instanceof org.bukkit.block.Sign s)) return false;
        for (int i = 0; i < 4; i++) s.getSide(Side.FRONT).line(i, e.line(i) == null ? Component.empty() : e.line(i));
        return true;
    }

    public PlayerInteractEvent clicca(Player p, Block b) {
        ItemStack mano = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, mano.getType().isAir() ? null : mano, b, BlockFace.UP, EquipmentSlot.HAND);
        callEvent(e);
        if (e.useInteractedBlock() == Event.Result.DENY) return e;
        if (b.getBlockData() instanceof Openable o && !b.getType().name().startsWith("IRON_")) {
            for (Block x : parti(b)) { Openable a = (Openable) x.getBlockData(); a.setOpen(!o.isOpen()); x.setBlockData(a, false); }
        } else if (b.getState(false) instanceof Container c) p.openInventory(c.getInventory());
        return e;
    }

    public boolean rompi(Player p, Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        callEvent(e);
        if (e.isCancelled()) return false;
        // No items drop, unlike Bukkit, which drops them when the event leaves drops on.
        for (Block x : parti(b)) x.setType(Material.AIR, false);
        return true;
    }

    private static List<Block> parti(Block b) {
        return b.getBlockData() instanceof org.bukkit.block.data.type.Door d
                ? List.of(b, b.getRelative(d.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN)) : List.of(b);
    }

    public boolean muovi(Player p, Location dove) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), dove.clone());
        callEvent(e);
        if (e.isCancelled()) return false;
        p.teleport(e.getTo());
        return true;
    }

    public void guarda(Player p, Block b) {
        Location o = p.getEyeLocation(), l = p.getLocation();
        double dx = b.getX() + .5 - o.getX(), dy = b.getY() + .5 - o.getY(), dz = b.getZ() + .5 - o.getZ();
        l.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        l.setPitch((float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz))));
        // No PlayerMoveEvent fires for this turn, unlike a real player's head movement.
        p.teleport(l);
    }
}
