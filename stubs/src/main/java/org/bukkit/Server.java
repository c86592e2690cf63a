/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The stand-in server's state: one world, the players it has seen, plug-ins, commands and tasks. */
public class Server {
    private final PrintStream out;
    private final PluginManager plugin_manager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboard_manager = new ScoreboardManager();
    // Reached by reflection, as on a real server.
    private final CommandMap commandMap = new CommandMap();
    private final World world = new World("world");
    private final Map<String, Player> players = new HashMap<>();
    /**
     * hasPermission is true for every node here. In Bukkit the console is an operator, so a node
     * registered with default FALSE or NOT_OP is refused.
     */
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    };

    public Server(PrintStream out) {
        this.out = out;
    }

    private final StringBuffer printed = new StringBuffer();

    public void print(String line) {
        printed.append(line).append('\n');
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Everything printed so far. */
    public String getPrinted() {
        return printed.toString();
    }

    /** A logger that prints "[LEVEL] [name] message". */
    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    public PluginManager getPluginManager() { return plugin_manager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ScoreboardManager getScoreboardManager() { return scoreboard_manager; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Only the single world named world exists here, so any other name gives null, where Bukkit
     * looks through every loaded world.
     */
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    /** The record of a player by name, made on first mention; names match ignoring case. */
    public synchronized Player getOfflinePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
    }

    public synchronized Player getOfflinePlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return new Player(id.toString());
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) online.add(player);
        }
        return online;
    }

    public synchronized Player getPlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public synchronized Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }
}
