package com.pelmedex.helptickets;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

import standin.StandInServer;

/** The stand-in server with both packaged plug-ins, as a user runs it. */
final class Servers {
    static StandInServer server;

    /** Starts a server in folder, with this config.json when it is not null; returns what start-up printed. */
    static String start(File folder, String config) throws Exception {
        Path plugins = folder.toPath().resolve("plugins");
        Files.createDirectories(plugins.resolve("HelpTickets"));
        Files.copy(Path.of("../002_bukkit/target/ShortUtils.jar"), plugins.resolve("ShortUtils.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("target/HelpTickets.jar"), plugins.resolve("HelpTickets.jar"), StandardCopyOption.REPLACE_EXISTING);
        if (config != null) Files.writeString(plugins.resolve("HelpTickets/config.json"), config);
        server = new StandInServer(folder, System.out);
        server.start();
        return run("");
    }

    /** Runs console lines; returns what they printed, without colours. */
    static String run(String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.console(line));
        return ChatColor.stripColor(out.toString());
    }

    /** The player (or the console, for null) creates a ticket; returns its id. */
    static long create(String player, String message) throws InterruptedException {
        String out = run((player == null ? "" : "as " + player + " ") + "ticket create " + message);
        Matcher matcher = Pattern.compile("created ticket #(\\d+)").matcher(out);
        assertTrue(matcher.find(), out);
        return Long.parseLong(matcher.group(1));
    }

    static void assertContains(String out, String... expected) {
        for (String text : expected) assertTrue(out.contains(text), "no \"" + text + "\" in:\n" + out);
    }
}
