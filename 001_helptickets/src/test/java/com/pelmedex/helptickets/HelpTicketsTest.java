/*
 * Exercises the ticket commands on one SQLite-backed server shared by every test in the class.
 * start runs once before them: it joins Player1 at a set position with a modded brand and makes
 * Staff1 an operator, and stop ends the server after the last test. Commands are typed as console
 * lines, "as <name>" runs a line as that player, and each player's messages come back prefixed
 * with the name in brackets. The database and players are shared, so tests that need a ticket
 * create their own and use the id that create returns rather than counting totals.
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
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ticket jobs on SQLite, typed at the stand-in server's console. */
class HelpTicketsTest {
    @TempDir
    static File folder;
    /**
     * Kept so the first test can check the upgrader lines printed at start, which later run calls
     * don't return.
     */
    static String start_output;

    @BeforeAll
    static void start() throws Exception {
        start_output = Servers.start(folder, null);
        // Player1 joins at 10 65 -20 and reports the client brand fml,forge; these appear later as
        // the ticket location and the modded-client line.
        run("join Player1 10 65 -20", "brand Player1 fml,forge", "op Staff1", "join Staff1");
    }

    @AfterAll
    static void stop() throws Exception {
        Servers.server.stop();
    }

    /**
     * Opens the plugin's SQLite file directly while the server runs, to read or change tables the
     * commands don't expose.
     */
    static Connection database() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + folder.toPath().resolve("plugins/HelpTickets/tickets.db"));
    }

    @Test
    void startsOnSqliteWithDefaultsAndEveryUpgrader() throws Exception {
        Path data = folder.toPath().resolve("plugins/HelpTickets");
        assertContains(Files.readString(data.resolve("config.json")), "\"use_mysql\": false", "\"keep_tickets_for\": 5");
        assertTrue(Files.exists(data.resolve("languages/en_US.json")));
        // A new database runs the chain of upgraders up to DBUpgrader_3_0.
        assertContains(start_output, "upgrade: DBUpgrader_0_0", "upgrade: DBUpgrader_2_0", "upgrade: DBUpgrader_2_1",
                "upgrade: DBUpgrader_2_4", "upgrade: DBUpgrader_2_11", "upgrade: DBUpgrader_3_0");
        try (Connection connection = database();
             ResultSet result = connection.createStatement().executeQuery("SELECT `value` FROM `xdata` WHERE `key`='schema_version'")) {
            assertTrue(result.next());
            // SQLite hands the stored value back as the string 3.0.
            assertEquals("3.0", result.getString(1));
        }
        assertContains(run("ticket"), "/ticket create <message>", "/ticket list [page] [-priority:<priority>]");
        // An unknown subcommand falls back to the usage list.
        assertContains(run("ticket nonsense"), "/ticket view <id>");
    }

    @Test
    void createKeepsLocationAndBrandAndTellsTheConsole() throws Exception {
        long id = create("Player1", "the door is broken");
        // View prints the location as whole numbers, while teleport prints the doubles 10.0 65.0
        // -20.0.
        assertContains(run("ticket view " + id), "Message: the door is broken", "Location: world 10 65 -20",
                "Created by: Player1", "Modded client: Yes, fml,forge");
        long console_id = create(null, "restart the server");
        // A console ticket has no brand, so it reads as not modded.
        assertContains(run("ticket view " + console_id), "Created by: CONSOLE", "Modded client: No");
        run("join Vanilla1", "brand Vanilla1 vanilla");
        // The brand vanilla also counts as not modded.
        assertContains(run("ticket view " + create("Vanilla1", "plain client")), "Modded client: No");
    }

    @Test
    void viewIsForTheCreatorAndStaffAndMarksTheTicketSeen() throws Exception {
        run("join Viewer1", "join Other1");
        long id = create("Viewer1", "my house burned");
        // Other1 is neither the creator nor staff, so the view is refused.
        assertContains(run("as Other1 ticket view " + id), "[Other1] I'm sorry");
        assertContains(run("as Staff1 ticket view " + id), "[Staff1] [HelpTickets] Message: my house burned");
        // A console comment made while Viewer1 is away leaves the ticket unseen by its creator.
        run("ticket comment " + id + " looking into it", "quit Viewer1");
        // On rejoining, the creator is shown the updated ticket's id. The newline keeps a match on
        // "#1" from also matching "#12".
        assertContains(run("join Viewer1"), "[Viewer1] [HelpTickets] #" + id + "\n");
        // Viewing the ticket marks it seen, so the next join no longer lists it.
        run("as Viewer1 ticket view " + id, "quit Viewer1");
        assertFalse(run("join Viewer1").contains("#" + id + "\n"));
    }

    @Test
    void commentsAndActionsArePagedWithNames() throws Exception {
        long id = create("Player1", "many words");
        // Ten comments make two pages of comments, so a page holds fewer than ten. The claim adds
        // an assignment and a status change to the actions, and these land on the last page after
        // note 10.
        for (int i = 1; i <= 10; i++) run("as Player1 ticket comment " + id + " note " + i);
        run("as Staff1 ticket claim " + id);
        assertContains(run("ticket comments " + id), "Comments on ticket #" + id + ", page 1 of 2", "Player1: note 1");
        assertContains(run("ticket comments " + id + " 2"), "page 2 of 2", "Player1: note 10");
        // Asking for a page past the last reports the page count instead of an empty list.
        assertContains(run("ticket comments " + id + " 3"), "There are only 2 pages");
        assertContains(run("ticket actions " + id + " 2"), "Actions on ticket #" + id + ", page 2 of 2",
                "Player1: note 10", "Assigned to Staff1", "Status changed to IN PROGRESS");
    }

    @Test
    void teleportTakesStaffToTheTicket() throws Exception {
        long id = create("Player1", "come here");
        // Only a staff player may teleport: the console is refused as a non-player, and the
        // creator for lacking permission.
        assertContains(run("as Staff1 ticket teleport " + id), "Teleporting to ticket #" + id, "Staff1 was teleported to world 10.0 65.0 -20.0");
        assertContains(run("ticket teleport " + id), "This command is player-only");
        assertContains(run("as Player1 ticket teleport " + id), "[Player1] I'm sorry");
    }

    @Test
    void listFiltersPagesAndShowsPlayersTheirOwn() throws Exception {
        run("join Lister1", "join Lister2");
        // Two creators, so the filters can be told apart: lava is raised to high, and door keeps
        // its default priority.
        long door = create("Lister1", "the door squeaks"), lava = create("Lister2", "lava flood");
        assertContains(run("ticket priority " + lava + " high"), "Ticket #" + lava + " now has priority HIGH");
        String high = run("ticket list -priority:high");
        assertContains(high, "#" + lava + ": OPEN");
        assertFalse(high.contains("#" + door + ":"));
        // Without a filter, a non-staff player sees only his own tickets.
        String own = run("as Lister1 ticket list");
        assertContains(own, "#" + door + ": OPEN");
        assertFalse(own.contains("#" + lava + ":"));
        // Options can be combined in one command.
        assertContains(run("ticket list -creator:Lister2 -contains:%lava%"), "#" + lava + ": OPEN");
        run("ticket assign " + door + " Staff1");
        // Assigning moves the ticket to IN_PROGRESS, which the list shows with an underscore while
        // view prints IN PROGRESS.
        assertContains(run("ticket list -assignee:Staff1"), "#" + door + ": IN_PROGRESS");
        assertContains(run("ticket list 1"), "Open tickets, page 1 of");
        assertContains(run("ticket list 99"), "There are only");
        // A creator filter naming a player the server never saw is reported, rather than matching
        // nothing.
        assertContains(run("ticket list -creator:Nobody9"), "Nobody9 has never played on this server");
    }

    @Test
    void claimAssignAndAbandonTellTheAssigneeAndCreator() throws Exception {
        run("op Staff2", "join Staff2");
        long id = create("Player1", "stuck in a hole");
        // A claim tells both the claimer and the creator; assigning to Staff2 afterwards tells the
        // new assignee.
        assertContains(run("as Staff1 ticket claim " + id), "[Staff1] [HelpTickets] Ticket #" + id + " is assigned to Staff1",
                "[Player1] [HelpTickets] Your ticket #" + id + " has been updated");
        assertContains(run("ticket assign " + id + " Staff2"), "Ticket #" + id + " is assigned to Staff2",
                "[Staff2] [HelpTickets] A ticket has been assigned to you");
        assertContains(run("ticket view " + id), "Status: IN PROGRESS", "Assigned to: Staff2");
        // Abandon clears the assignee and sets the status back to OPEN.
        assertContains(run("ticket abandon " + id), "Ticket #" + id + " is no longer assigned");
        assertContains(run("ticket view " + id), "Status: OPEN", "Assigned to: Nobody");
        assertContains(run("ticket claim " + id), "This command is player-only");
    }

    @Test
    void statusChangesTellTheCreatorAndMoveTicketsToTheArchive() throws Exception {
        long id = create("Player1", "broken bridge");
        // The words after the id become a console comment, checked below, and closing moves the
        // ticket into the archive list.
        assertContains(run("ticket close " + id + " fixed it"), "Ticket #" + id + " is now CLOSED",
                "[Player1] [HelpTickets] Your ticket #" + id + " has been updated");
        assertContains(run("ticket archive -contains:%bridge%"), "Archived tickets, page 1 of 1", "#" + id + ": CLOSED");
        assertContains(run("ticket comments " + id), "CONSOLE: fixed it");
        // A closed ticket refuses new comments.
        assertContains(run("ticket comment " + id + " more"), "Ticket #" + id + " is CLOSED");
        assertContains(run("ticket open " + id), "is now OPEN");
        // The creator may cancel his own ticket but not reopen it; the console then resolves it
        // from CANCELLED.
        assertContains(run("as Player1 ticket cancel " + id), "is now CANCELLED");
        assertContains(run("as Player1 ticket open " + id), "[Player1] I'm sorry");
        assertContains(run("ticket resolve " + id), "is now RESOLVED");
    }

    @Test
    void reloadAndSchema() throws Exception {
        assertContains(run("as Player1 ticket reload"), "[Player1] I'm sorry");
        // Winding the stored schema_version back to 2.11 makes reload run only the upgraders above
        // it, which is why 3_0 appears and 2_4 does not.
        try (Connection connection = database()) {
            connection.createStatement().executeUpdate("UPDATE `xdata` SET `value`='2.11' WHERE `key`='schema_version'");
        }
        String reload = run("ticket reload");
        assertContains(reload, "upgrade: DBUpgrader_3_0", "HelpTickets has been reloaded");
        assertFalse(reload.contains("DBUpgrader_2_4"));
        long id = create(null, "after the reload");
        assertContains(run("ticket view " + id), "Message: after the reload");
        // With no name, the command lists the upgraders; with a name it reruns that one, and an
        // unknown name is reported.
        assertContains(run("ticket schema"), "The upgraders are:", "DBUpgrader_2_11", "Use /ticket schema <upgrader> to run one again");
        assertContains(run("as Player1 ticket schema"), "This command is console-only");
        assertContains(run("ticket schema DBUpgrader_3_0"), "Running DBUpgrader_3_0", "The upgrade is complete");
        assertContains(run("ticket schema DBUpgrader_9_9"), "There is no upgrader named DBUpgrader_9_9");
    }

    @Test
    void harmlessMistakesGetAMessage() throws Exception {
        long id = create("Player1", "typos");
        // A create with no message reports too few arguments.
        assertContains(run("as Player1 ticket create"), "[Player1] Too few arguments");
        // Zero and non-numbers get the same id message, while an id that parses but has no row is
        // reported as missing.
        assertContains(run("ticket view 0"), "A ticket id is a whole number above 0");
        assertContains(run("ticket view abc"), "A ticket id is a whole number above 0");
        assertContains(run("ticket view 9999"), "Ticket #9999 does not exist");
        assertContains(run("ticket assign " + id + " Nobody7"), "Nobody7 has never played on this server");
        assertContains(run("ticket list -priority:bogus"), "Unknown priority bogus; the priorities are");
        assertContains(run("ticket archive -priority:bogus"), "Unknown priority bogus; the priorities are");
        assertContains(run("as Player1 ticket priority " + id + " low"), "[Player1] I'm sorry");
        // With no comments the list says so; after one comment is added, a page that is not a
        // number gets its own message.
        assertContains(run("ticket comments " + id), "This ticket has no comments");
        run("ticket comment " + id + " noted");
        assertContains(run("ticket actions " + id + " abc"), "A page is a whole number above 0");
    }

    @Test
    void helpopAndItsAliasesAnswerWithTheTicketHint() throws Exception {
        // helpop and eac answer with a hint to use /ticket create and do not make a ticket.
        assertContains(run("as Player1 helpop"), "[Player1] To ask the staff for help, use /ticket create <message>");
        assertContains(run("eac"), "To ask the staff for help");
    }

    @Test
    void joinTellsStaffAndCopiesWebManage() throws Exception {
        create(null, "still open");
        // Staff get a count of open tickets on joining; the console ticket created just before
        // makes the count at least one.
        assertContains(run("quit Staff1", "join Staff1"), "[Staff1] [HelpTickets] There are ", " open tickets, ");
        // Web1's id comes from the server before he ever joins, and his web_users row is seeded
        // with can_manage 1.
        UUID id = Servers.server.getServer().getOfflinePlayer("Web1").getUniqueId();
        try (Connection connection = database();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO `web_users` (`player_uuid`, `can_manage`) VALUES (?, 1)")) {
            insert.setString(1, id.toString());
            insert.executeUpdate();
        }
        // Joining as a non-operator overwrites can_manage with 0. Once Web1 is made an operator
        // and quits, it reads 1, so the column follows the player's current rights.
        run("join Web1");
        assertEquals(0, canManage(id));
        run("op Web1", "quit Web1");
        assertEquals(1, canManage(id));
    }

    /**
     * Reads can_manage for one player and fails the test if the row is missing.
     */
    static int canManage(UUID id) throws Exception {
        try (Connection connection = database();
             PreparedStatement select = connection.prepareStatement("SELECT `can_manage` FROM `web_users` WHERE `player_uuid`=?")) {
            select.setString(1, id.toString());
            try (ResultSet result = select.executeQuery()) {
                assertTrue(result.next());
                return result.getInt(1);
            }
        }
    }

    @Test
    void aWildcardPassesManageChecksAndIsExplodedOnJoin() throws Exception {
        // Only the wildcard is granted, yet the player passes the staff check for priority and,
        // after joining, holds helptickets.reload as its own node.
        run("perm Wild1 helptickets.*", "join Wild1");
        long id = create("Player1", "wild");
        assertContains(run("as Wild1 ticket priority " + id + " low"), "now has priority LOW");
        assertTrue(Servers.server.getServer().getOfflinePlayer("Wild1").hasPermission("helptickets.reload"));
    }
}
