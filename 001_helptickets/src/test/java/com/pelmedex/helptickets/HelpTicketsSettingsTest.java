/*
 * Starts HelpTickets on SQLite with a chosen config.json in a temporary folder, then checks how
 * start-up and reload act on four settings: the reminder interval, the purge of old archived
 * tickets, a missing language file and the update check. Each test drives the server with console
 * lines through Servers.run and stops it before ending. A test that starts twice uses separate
 * subfolders for fresh data, or the same folder so the data carries over.
 */
package com.pelmedex.helptickets;

import static com.pelmedex.helptickets.Servers.assertContains;
import static com.pelmedex.helptickets.Servers.create;
import static com.pelmedex.helptickets.Servers.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What HelpTickets reads from config.json at start, on SQLite. */
class HelpTicketsSettingsTest {
    @TempDir
    File folder;

    /**
     * Counts plain-text occurrences. The quoted pattern treats part literally, and limit -1 keeps
     * trailing empty pieces: "ab ab" split on "ab" gives "", " ", "", which is three pieces and a
     * count of 2.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void theReminderRepeatsEveryIntervalAndZeroTurnsItOff() throws Exception {
        // At this interval, the 2.5-second wait below must hold at least two reminders to Staff1.
        Servers.start(new File(folder, "a"), "{\"reminder_interval\": 20, \"check_updates\": false}");
        create(null, "help");
        run("op Staff1", "join Staff1");
        Thread.sleep(2500);
        // An empty console line collects the output printed during the sleep, here the reminders
        // sent to Staff1.
        String out = run("");
        assertEquals(true, count(out, "[Staff1] [HelpTickets] There are 1 open tickets") >= 2, out);
        // After a reload the reminder must still fire, so reload leaves the repeating reminder
        // running.
        run("ticket reload");
        Thread.sleep(1500);
        out = run("");
        Servers.server.stop();
        assertEquals(true, count(out, "[Staff1] [HelpTickets] There are 1 open tickets") >= 1, out);

        // A new subfolder gives a fresh database. With interval 0, the only "open tickets" line
        // expected is the one Staff1 gets on joining, so a count of exactly 1 shows there is no
        // repeat.
        Servers.start(new File(folder, "b"), "{\"reminder_interval\": 0, \"check_updates\": false}");
        create(null, "help");
        out = run("op Staff1", "join Staff1");
        Thread.sleep(1000);
        out += run("");
        Servers.server.stop();
        assertEquals(1, count(out, "There are 1 open tickets"), out);
    }

    @Test
    void archivedTicketsOlderThanKeepTicketsForArePurgedAndPlayersAreKnownAfterARestart() throws Exception {
        Servers.start(folder, "{\"archive_tickets\": false, \"check_updates\": false}");
        run("join Carol");
        long old = create(null, "old"), fresh = create("Carol", "fresh");
        run("ticket close " + old, "ticket close " + fresh);
        Servers.server.stop();
        // The server is stopped, so the SQLite file is edited directly; only the old ticket is
        // aged, with the time written as a string.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.toPath().resolve("plugins/HelpTickets/tickets.db"));
             PreparedStatement update = connection.prepareStatement("UPDATE `tickets` SET `last_updated`=? WHERE `id`=?")) {
            update.setString(1, "2000-01-01 00:00:00.000");
            update.setLong(2, old);
            update.executeUpdate();
        }
        assertContains(Servers.start(folder, null), "Removed 1 archived tickets");
        // After the restart, the fresh ticket still names Carol as creator and Carol can still be
        // assigned, so player names are kept in storage and not only in memory.
        assertContains(run("ticket view " + fresh, "ticket view " + old), "Message: fresh", "Created by: Carol", "Ticket #" + old + " does not exist");
        assertContains(run("ticket assign " + create(null, "new") + " Carol"), "is assigned to Carol");
        Servers.server.stop();
    }

    @Test
    void aLanguageWithNoBundledFileFallsBackToEnglish() throws Exception {
        // xx_XX has no bundled file, so start-up logs the miss and falls back to en_US; the
        // English usage line then confirms it.
        assertContains(Servers.start(folder, "{\"language\": \"xx_XX\", \"check_updates\": false}"),
                "Missing translation file: xx_XX.json", "Defaulting to en_US");
        assertContains(run("ticket"), "/ticket create <message>");
        Servers.server.stop();
    }

    @Test
    void theUpdateCheckLogsANewerVersionAndDisablingDropsTheCommands() throws Exception {
        // Port 0 lets the system pick a free port, and the handler answers every path with the
        // body 2.0.
        HttpServer updates = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        updates.createContext("/", exchange -> {
            byte[] body = "2.0".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
        // This points the endpoint that SpigotPluginUpdater formats with the resource id at the
        // local server; the finally block clears it so later starts use the default.
        System.setProperty("spigot.updater.url", "http://localhost:" + updates.getAddress().getPort() + "/?resource=%d");
        try {
            // 2.0 differs from the version 1.0 the jar reports, so the updater logs the newer
            // version.
            assertContains(Servers.start(folder, null), "[INFO] [HelpTickets] A new version is available: 2.0 (running 1.0)");
        } finally {
            System.clearProperty("spigot.updater.url");
            updates.stop(0);
        }
        Servers.server.stop();
        // Once the server has stopped, the ticket command is no longer registered and
        // dispatchCommand returns false.
        assertFalse(Servers.server.getServer().dispatchCommand(Servers.server.getServer().getConsoleSender(), "ticket"));
    }
}
