/* Stand-in for a Bukkit server (no registry serves one): loads the jars in plugins/, runs them and reads console lines. */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/**
 * Run in a folder, it loads every jar in plugins/ (dependencies first), calls onLoad on each, then
 * enables each, and ticks 20 times a second. Console lines: a command (a leading / is optional),
 * join NAME [X Y Z], quit NAME, op NAME, perm NAME NODE, brand NAME TEXT, as NAME COMMAND, stop.
 * The names of players who have joined are kept in players.txt, so they are known after a restart.
 */
public class StandInServer {
    private final File folder, players_file;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private Thread main_thread;
    private volatile boolean running;
    private int printed_mark;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.players_file = new File(folder, "players.txt");
        this.server = new Server(out);
    }

    public static void main(String[] args) throws Exception {
        StandInServer instance = new StandInServer(new File("."), System.out);
        instance.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
            instance.console(line);
        }
        instance.stop();
        System.exit(0);
    }

    public Server getServer() {
        return server;
    }

    public void start() throws Exception {
        Bukkit.setServer(server);
        // A Bukkit server tells who has played before from saved player data; this stub knows only
        // the names in players.txt, one per line, which are appended on each first join.
        if (players_file.exists()) {
            // Marks each as having played before.
            for (String name : Files.readAllLines(players_file.toPath())) server.getOfflinePlayer(name).setOnline(false, null);
        }
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        Map<String, File> jars = new LinkedHashMap<>();
        File[] files = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : files == null ? new File[0] : files) {
            // A Bukkit server logs a jar it cannot read as a plug-in and goes on with the rest,
            // while here any exception while reading a jar's plugin.yml leaves start, so no
            // plug-in is enabled.
            try (JarFile jar_file = new JarFile(jar); InputStream in = jar_file.getInputStream(jar_file.getEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                descriptions.put(description.getName(), description);
                jars.put(description.getName(), jar);
            }
        }
        Map<String, PluginClassLoader> loaders = new LinkedHashMap<>();
        for (String name : descriptions.keySet()) load(name, descriptions, jars, loaders);
        for (JavaPlugin plugin : plugins) plugin.onLoad();
        for (JavaPlugin plugin : plugins) {
            server.print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }
        running = true;
        main_thread = new Thread(() -> {
            while (running) {
                server.getScheduler().mainThreadHeartbeat();
                try {
                    // Each tick is followed by a full 50 ms sleep, so the gap between ticks grows
                    // with the tick's work, unlike a Bukkit server, which aims at one tick every
                    // 50 ms.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        main_thread.start();
        server.print("[Server] Done: type a command, join NAME, quit NAME, op NAME, perm NAME NODE, brand NAME TEXT, as NAME COMMAND or stop");
    }

    /** Loads a plug-in after the ones it depends on. */
    private PluginClassLoader load(String name, Map<String, PluginDescriptionFile> descriptions, Map<String, File> jars,
                                   Map<String, PluginClassLoader> loaders) throws Exception {
        if (loaders.containsKey(name)) return loaders.get(name);
        PluginDescriptionFile description = descriptions.get(name);
        // Bukkit skips a plug-in whose dependency is missing and loads the others; this stub
        // throws instead, which stops the whole start.
        if (description == null) throw new IllegalStateException("Unknown dependency " + name);
        List<PluginClassLoader> dependencies = new ArrayList<>();
        // Only depend sets the order here; softdepend and loadbefore, which Bukkit also orders by,
        // have no effect, so other plug-ins load in the order the jars were listed.
        for (String dependency : description.getDepend()) dependencies.add(load(dependency, descriptions, jars, loaders));
        server.print("[Server] Loading " + name + " v" + description.getVersion());
        PluginClassLoader loader = new PluginClassLoader(jars.get(name), description, server,
                new File(new File(folder, "plugins"), name), dependencies, StandInServer.class.getClassLoader());
        loaders.put(name, loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        server.getPluginManager().addPlugin(plugin);
        return loader;
    }

    /**
     * Runs one console line on the main thread and waits until the tasks it started are done;
     * returns what was printed since the last call.
     */
    public String console(String line) throws InterruptedException {
        server.getScheduler().scheduleSyncDelayedTask(null, () -> handle(line.trim()));
        awaitIdle();
        String printed = server.getPrinted();
        String since = printed.substring(printed_mark);
        printed_mark = printed.length();
        return since;
    }

    private void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 600 && !server.getScheduler().isIdle(); i++) Thread.sleep(50);
    }

    private void handle(String line) {
        String[] words = line.split(" +", 3);
        if (line.isEmpty()) return;
        Player player = words.length > 1 ? server.getOfflinePlayer(words[1]) : null;
        switch (words[0]) {
            case "join":
                if (!player.hasPlayedBefore()) remember(player);
                String[] at = words.length > 2 ? words[2].split(" +") : new String[] { "0", "64", "0" };
                player.setOnline(true, new Location(server.getWorld("world"), Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]), 0, 0));
                server.print(player.getName() + " joined the game");
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
                return;
            case "quit":
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false, null);
                server.print(player.getName() + " left the game");
                return;
            case "op":
                player.setOp(true);
                server.print("Made " + player.getName() + " a server operator");
                return;
            case "perm":
                player.addAttachment(null, words[2], true);
                server.print("Granted " + words[2] + " to " + player.getName());
                return;
            case "brand":
                // A client sends its brand as a protocol string: the UTF-8 length as a VarInt, then the bytes.
                byte[] brand = words[2].getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int length = brand.length;
                for (; length >= 0x80; length >>>= 7) message.write(length & 0x7F | 0x80);
                message.write(length);
                message.write(brand, 0, brand.length);
                server.getMessenger().dispatchIncomingMessage(player, "MC|Brand", message.toByteArray());
                return;
            case "as":
                if (!player.isOnline()) server.print(player.getName() + " is not online");
                else if (!server.dispatchCommand(player, words[2])) player.sendMessage("Unknown command. Type \"/help\" for help.");
                return;
            default:
                if (!server.dispatchCommand(server.getConsoleSender(), line)) server.print("Unknown command. Type \"help\" for help.");
        }
    }

    private void remember(Player player) {
        try {
            Files.write(players_file.toPath(), (player.getName() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Waits for running work, stops ticking, then disables every plug-in, last loaded first. */
    public void stop() throws InterruptedException {
        awaitIdle();
        running = false;
        main_thread.join();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Plugin plugin = plugins.get(i);
            server.print("[Server] Disabling " + plugin.getName());
            plugins.get(i).setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
            server.getPluginManager().unregisterListeners(plugin);
            server.getMessenger().unregisterIncomingPluginChannel(plugin);
            server.getMessenger().unregisterOutgoingPluginChannel(plugin);
        }
        server.print("[Server] Stopped");
    }
}
