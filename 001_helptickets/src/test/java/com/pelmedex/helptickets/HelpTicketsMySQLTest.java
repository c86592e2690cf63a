/*
 * Runs HelpTickets against a local MySQL-protocol database through the JDBC driver. The first test
 * checks start-up, the stored schema version, ticket commands and the purge of old archived
 * tickets across a restart. The second checks that a missing or out-of-range database setting is
 * reported. Each test starts a server with Servers.start in its own temporary folder and stops it
 * before returning. dropTables empties the shared database first, so the upgraders run from the
 * start in every test.
 */
package com.pelmedex.helptickets;

import static com.pelmedex.helptickets.Servers.assertContains;
import static com.pelmedex.helptickets.Servers.create;
import static com.pelmedex.helptickets.Servers.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HelpTickets on the MariaDB of this machine: 127.0.0.1:3306, root, database test. */
class HelpTicketsMySQLTest {
    /**
     * Database settings as flat top-level keys. The first test checks that start-up rewrites them
     * into a nested "db" object in config.json, and the second swaps the port for one above 65535.
     */
    static final String FLAT_KEYS = "\"db_name\": \"test\", \"db_host\": \"127.0.0.1\", \"db_port\": 3306, \"db_username\": \"root\", \"db_password\": \"\"";
    @TempDir
    File folder;

    /**
     * Opens a new connection on each call, used from outside the server to prepare and inspect its
     * tables; callers close it with try-with-resources.
     */
    static Connection database() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
    }

    /**
     * Runs before every test because the database outlives the temporary folder; without the drop,
     * a schema_version left by an earlier test would skip the upgraders the first test expects in
     * its start-up output.
     */
    @BeforeEach
    void dropTables() throws Exception {
        try (Connection connection = database()) {
            connection.createStatement().execute("DROP TABLE IF EXISTS `tickets`, `xdata`, `ticket_actions`, `web_users`");
        }
    }

    @Test
    void startsOnMariaDbAndKeepsTickets() throws Exception {
        String out = Servers.start(folder, "{\"use_mysql\": true, " + FLAT_KEYS + ", \"archive_tickets\": false, \"check_updates\": false}");
        assertContains(out, "Initializing MySQL database", "upgrade: DBUpgrader_0_0", "upgrade: DBUpgrader_2_11", "upgrade: DBUpgrader_3_0");
        Path data = folder.toPath().resolve("plugins/HelpTickets");
        String config = Files.readString(data.resolve("config.json"));
        // The flat db_* keys must come back nested under "db", with the port written as a number.
        assertContains(config, "\"db\": {", "\"name\": \"test\"", "\"port\": 3306");
        assertFalse(config.contains("db_name"), config);
        assertTrue(Files.exists(data.resolve("schema_blank.sql")));
        try (Connection connection = database();
             ResultSet result = connection.createStatement().executeQuery("SELECT `value` FROM `xdata` WHERE `key`='schema_version'")) {
            assertTrue(result.next());
            // Here the value reads back as a number, while the SQLite test reads it as the string
            // "3.0".
            assertEquals(3.0, result.getDouble(1));
        }

        run("join Player1");
        // Passing null makes the console the creator; old is the ticket that is later aged and
        // purged.
        long id = create("Player1", "the door is broken"), old = create(null, "an old one");
        assertContains(run("ticket comment " + id + " on it", "ticket view " + id), "Comment added to ticket #" + id, "Message: the door is broken");
        assertContains(run("ticket close " + old + " done"), "Ticket #" + old + " is now CLOSED");
        assertContains(run("ticket archive -contains:%old%"), "#" + old + ": CLOSED");
        // Running the last upgrader again by hand must still succeed on a schema that already has
        // it.
        assertContains(run("ticket schema DBUpgrader_3_0"), "The upgrade is complete");
        Servers.server.stop();

        // With the server stopped, the closed ticket's last_updated is set far in the past, so the
        // next start-up finds it older than keep_tickets_for and removes it; ticket id keeps its
        // time and survives.
        try (Connection connection = database();
             PreparedStatement update = connection.prepareStatement("UPDATE `tickets` SET `last_updated`=? WHERE `id`=?")) {
            update.setTimestamp(1, Timestamp.valueOf("2000-01-01 00:00:00"));
            update.setLong(2, old);
            update.executeUpdate();
        }
        // Passing null keeps the config.json rewritten by the first start.
        assertContains(Servers.start(folder, null), "Removed 1 archived tickets");
        assertContains(run("ticket view " + id, "ticket view " + old), "Message: the door is broken", "Ticket #" + old + " does not exist");
        Servers.server.stop();
    }

    @Test
    void aMissingOrBadSettingIsReported() throws Exception {
        // db.name is absent, so start-up reports it, and the plugin stays loaded but answers
        // commands with a not-operational message.
        String out = Servers.start(folder, "{\"use_mysql\": true, \"db\": {\"host\": \"127.0.0.1\", \"port\": 3306}, \"check_updates\": false}");
        assertContains(out, "Configuration entry \"db.name\" must be set");
        assertContains(run("ticket list"), "HelpTickets is not operational");
        Servers.server.stop();
        // 70000 is outside 1-65535; although the bad port arrives as the flat db_port key, the
        // message names db.port.
        out = Servers.start(folder, "{\"use_mysql\": true, " + FLAT_KEYS.replace("3306", "70000") + ", \"check_updates\": false}");
        assertContains(out, "Configuration entry \"db.port\" must be set to a valid port number (1-65535)");
        Servers.server.stop();
    }
}
