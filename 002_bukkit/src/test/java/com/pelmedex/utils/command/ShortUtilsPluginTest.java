package com.pelmedex.utils.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmedex.utils.collect.ConcurrentArrayList;
import com.pelmedex.utils.command.exceptions.CommandException;
import com.pelmedex.utils.command.exceptions.TooFewArgumentsException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** ShortUtils as the stand-in server loads it, and commands written on its framework. */
class ShortUtilsPluginTest {
    @TempDir
    static File folder;
    static StandInServer server;
    static HttpServer updates;
    static String start_output;

    /**
     * A player-only command that needs echo.use and answers "<name>: <arguments joined by
     * spaces>"; the name given here is what lets two instances share one label.
     */
    static class EchoCommand extends BaseCommand<Player> {
        private final String name;

        EchoCommand(Plugin plugin, String name) {
            super(plugin);
            this.name = name;
            setName(name);
        }

        @Override public String getCommandName() { return name; }
        @Override public String[] getCommandAliases() { return null; }
        @Override public CommandType getCommandType() { return CommandType.PLAYER; }
        @Override public String[] getCommandDescription() { return new String[] { "Echoes" }; }
        @Override public String[] getCommandUsage() { return new String[] { "/<command> <text>" }; }
        @Override public String getCommandPermission() { return "echo.use"; }

        @Override
        public String[] exec(Player sender, String label, ConcurrentArrayList<String> args) throws CommandException {
            // A bare command throws here, and the framework shows it to the player in red as "Too
            // few arguments".
            if (args.isEmpty()) throw new TooFewArgumentsException();
            return new String[] { name + ": " + String.join(" ", args) };
        }
    }

    @BeforeAll
    static void start() throws Exception {
        updates = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path answers 200 with "2.0", so whatever resource number fills %d, the update
        // check sees version 2.0.
        updates.createContext("/", exchange -> {
            byte[] body = "2.0".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
        // Set before the server starts, since the update message is expected in the start-up
        // output.
        System.setProperty("spigot.updater.url", "http://localhost:" + updates.getAddress().getPort() + "/?resource=%d");
        new File(folder, "plugins").mkdirs();
        // Needs the jar built first; Files.copy throws if the jar is missing or if the target
        // already exists.
        Files.copy(new File("target/ShortUtils.jar").toPath(), new File(folder, "plugins/ShortUtils.jar").toPath());
        server = new StandInServer(folder, System.out);
        server.start();
        start_output = server.console("");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        updates.stop(0);
        System.clearProperty("spigot.updater.url");
    }

    @Test
    void startLogsANewerVersion() {
        assertTrue(start_output.contains("[INFO] [ShortUtils] A new version is available: 2.0 (running 1.0)"), start_output);
    }

    @Test
    void executeChecksSenderTypeAndPermissionAndShowsCommandExceptionsInRed() throws Exception {
        // Each step gets one check further: the console fails the PLAYER sender type, Alice lacks
        // echo.use, the granted node lets echo through, and a bare echo fails inside exec. The
        // "[Alice] " prefix is how the stub Player prints its messages.
        CommandRegister.register(new EchoCommand(server.getServer().getPluginManager().getPlugin("ShortUtils"), "echo"));
        assertTrue(server.console("echo hi").contains(ChatColor.RED + "This command is player-only"));
        server.console("join Alice");
        assertTrue(server.console("as Alice echo hi").contains("[Alice] " + ChatColor.RED + "I'm sorry, but you do not have permission"));
        server.console("perm Alice echo.use");
        assertTrue(server.console("as Alice echo hi").contains("[Alice] echo: hi"));
        assertTrue(server.console("as Alice echo").contains("[Alice] " + ChatColor.RED + "Too few arguments"));
    }

    @Test
    void registerTakesOverALabelAndUnregisterTakesItOut() throws Exception {
        Plugin plugin = server.getServer().getPluginManager().getPlugin("ShortUtils");
        // Both instances use the label shout and print the same text. The Unknown command after
        // taking out the second shows that the first no longer holds the label either.
        EchoCommand first = new EchoCommand(plugin, "shout"), second = new EchoCommand(plugin, "shout");
        CommandRegister.register(first);
        CommandRegister.register(second);
        server.console("join Carol");
        server.console("perm Carol echo.use");
        assertTrue(server.console("as Carol shout a").contains("[Carol] shout: a"));
        CommandRegister.unregister(second);
        assertTrue(server.console("as Carol shout a").contains("[Carol] Unknown command"));
        // Taking out a command that is already gone must not throw.
        CommandRegister.unregister(second);
        CommandRegister.register(second);
        // The label prefixed with the plug-in name also reaches the command.
        assertTrue(server.console("as Carol shortutils:shout a").contains("[Carol] shout: a"));
    }

    @Test
    void checkSubcommandMatchesLeadingArgumentsIgnoringCase() {
        // Words match in order, ignoring case. A failed match leaves the list as it was; a
        // successful one removes the matched words, which leaves ["5"] here.
        ConcurrentArrayList<String> args = new ConcurrentArrayList<String>(new String[] { "GIVE", "item", "5" });
        assertFalse(BaseCommand.checkSubcommand("give.block", args));
        assertFalse(BaseCommand.checkSubcommand("give item 5 more", args));
        assertEquals(List.of("GIVE", "item", "5"), args);
        assertTrue(BaseCommand.checkSubcommand("give item", args));
        assertEquals(List.of("5"), args);
    }

    @Test
    void wildcardsGrantNodesAndAreExplodedOnJoin() throws Exception {
        // The fake sender grants only the exact strings it is given, so passing for a.b.c needs
        // PermissionUtils to try a.b.*, a.* and *. A null node needs no grant at all.
        assertTrue(PermissionUtils.hasPermission(sender("a.b.*"), "a.b.c"));
        assertTrue(PermissionUtils.hasPermission(sender("a.*"), "a.b.c"));
        assertTrue(PermissionUtils.hasPermission(sender("*"), "a.b.c"));
        assertTrue(PermissionUtils.hasPermission(sender(), null));
        assertFalse(PermissionUtils.hasPermission(sender("a.c.*", "b.*", "a.b"), "a.b.c"));

        // wild.use defaults to OP and Bob is no op, and the stub Player matches granted nodes
        // exactly. So wild.* gives nothing until joining makes the plug-in grant the nodes it
        // covers.
        server.getServer().getPluginManager().addPermission(new Permission("wild.use", PermissionDefault.OP));
        server.console("perm Bob wild.*");
        Player bob = server.getServer().getOfflinePlayer("Bob");
        assertFalse(bob.hasPermission("wild.use"));
        server.console("join Bob");
        assertTrue(bob.hasPermission("wild.use"));
    }

    static CommandSender sender(String... nodes) {
        return new CommandSender() {
            @Override public void sendMessage(String message) { }
            @Override public String getName() { return "test"; }
            @Override public boolean hasPermission(String name) { return Arrays.asList(nodes).contains(name); }
        };
    }
}
