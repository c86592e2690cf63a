/*
 * Finds ticket ids in a `tickets` table by status group and optional filters, turns one page of
 * those ids into colored chat lines, reports tickets whose creator has not been notified, and
 * deletes old tickets that are no longer active. The id-listing methods feed the paging methods:
 * each paging call first fetches every matching id, uses the count to check the page number, then
 * queries those ids again with LIMIT and OFFSET. Active means status OPEN or IN_PROGRESS, and
 * archived means any other status. Every method opens its own connection from the plugin's shared
 * data source, and ArchiveRemover wraps the delete as a Runnable.
 */
package com.pelmedex.helptickets.ticket;

import com.pelmedex.helptickets.HelpTickets;
import com.pelmedex.helptickets.WebConstants;
import com.pelmedex.utils.command.exceptions.CommandException;
import com.pelmedex.utils.command.exceptions.InvalidArgumentException;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.bukkit.ChatColor;

/**
 * Manages paging for various views of tickets.
 */
public class TicketManager {

    /**
     * Page size used in two places: to work out the page count, and as the LIMIT, with (page - 1)
     * times this value as the OFFSET.
     */
    public static final int TICKETS_PER_PAGE = 9;

    /**
     * Returns a collection of id values currently 'active'.
     *
     * @param creator_id ID of the creator to search by.
     * @param assignee_id ID of the assignee to search by.
     * @param phrase Search phrase to search for.
     * @param priority Priority value to filter by.
     * @return The list of ticket id values listed or an empty list if there's no active tickets.
     */
    public static long[] listActiveTicketIds(UUID creator_id, UUID assignee_id, String phrase, Ticket.Priority priority) throws SQLException {
        try (Connection connection = HelpTickets.getDataSource().getConnection()) {
            StringBuilder selector_builder = new StringBuilder();
            // One leading " AND" joins the filter block to the fixed status condition, and each
            // later filter adds its own " AND" only when an earlier filter is present; for
            // example, a creator and a priority produce " AND `creator_id`=? AND `priority`=?".
            if (creator_id != null || assignee_id != null || phrase != null || priority != null) {
                selector_builder.append(" AND");
            }
            if (creator_id != null) {
                // The unassigned UUID selects rows whose creator is NULL and binds no parameter,
                // and the binding step below skips it for the same reason; the assignee filter
                // follows the same rule.
                if (creator_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    selector_builder.append(" `creator_id` IS NULL");
                } else {
                    selector_builder.append(" `creator_id`=?");
                }
            }
            if (assignee_id != null) {
                if (creator_id != null) {
                    selector_builder.append(" AND");
                }
                if (assignee_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    selector_builder.append(" `assignee_id` IS NULL");
                } else {
                    selector_builder.append(" `assignee_id`=?");
                }
            }
            if (phrase != null) {
                if (creator_id != null || assignee_id != null) {
                    selector_builder.append(" AND");
                }
                // The phrase is bound exactly as given, so any LIKE wildcards must already be in
                // it; without them it only matches a message equal to the phrase.
                selector_builder.append(" `message` LIKE ?");
            }
            if (priority != null) {
                if (creator_id != null || assignee_id != null || phrase != null) {
                    selector_builder.append(" AND");
                }
                selector_builder.append(" `priority`=?");
            }
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                statement = connection.prepareStatement("SELECT `id` FROM `tickets` WHERE (`status` =? OR `status`=?)" + selector_builder.toString() + " ORDER BY `priority` ASC, `id` ASC");
                statement.setString(1, Ticket.Status.OPEN.name());
                statement.setString(2, Ticket.Status.IN_PROGRESS.name());
                // Placeholders 1 and 2 hold the two statuses, and filter values follow from 3 in
                // the order their clauses were appended, but only for clauses that use '?'; with
                // an assignee and a priority, the assignee goes to 3 and the priority ordinal to
                // 4.
                int arg_index = 3;
                if (creator_id != null && !creator_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    statement.setString(arg_index++, creator_id.toString());
                }
                if (assignee_id != null && !assignee_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    statement.setString(arg_index++, assignee_id.toString());
                }
                if (phrase != null) {
                    statement.setString(arg_index++, phrase);
                }
                if (priority != null) {
                    // priorities are stored by ordinal
                    statement.setInt(arg_index, priority.ordinal());
                }
                result = statement.executeQuery();
                LinkedList<Long> lines = new LinkedList<>();
                while (result.next()) {
                    lines.add(result.getLong(1));
                }
                // The boxed list is unboxed into a primitive array, so no matches gives an empty
                // array, not null.
                return ArrayUtils.toPrimitive(lines.toArray(new Long[0]));
            } finally {
                // The result set is closed before its statement, and the connection is closed
                // afterwards by the outer try-with-resources.
                if (result != null) {
                    result.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Lists a page of active tickets as display lines.
     *
     * @param creator_id ID of the creator to search by.
     * @param assignee_id ID of the assignee to search by.
     * @param phrase Search phrase to search for.
     * @param page Page to display.
     * @param priority Priority value to filter by.
     * @return The array to display.
     */
    public static String[] listActiveTickets(UUID creator_id, UUID assignee_id, String phrase, int page, Ticket.Priority priority) throws CommandException, SQLException {
        // A page below 1 is rejected before any database work is done.
        if (page < 1) {
            throw new InvalidArgumentException(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_low", ChatColor.RED));
        }
        long[] ids = listActiveTicketIds(creator_id, assignee_id, phrase, priority);
        // With no matching tickets, the caller gets one red message line instead of a header
        // followed by ticket lines.
        if (ids.length == 0) {
            return new String[]{HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.no_archived_tickets", ChatColor.RED)};
        }
        // For example, 20 ids give ceil(20 / 9.0) = 3 pages, and page 3 then uses OFFSET 18 and
        // returns the last 2 rows.
        int pages = (int) Math.ceil(ids.length / (double) TICKETS_PER_PAGE);

        // A page above the count throws, and the page count is formatted into the message.
        if (page > pages) {
            throw new InvalidArgumentException(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_high", ChatColor.RED), pages));
        }
        try (Connection connection = HelpTickets.getDataSource().getConnection()) {
            StringBuilder query_builder = new StringBuilder("SELECT `id`, `status`, `priority` FROM `tickets` WHERE `id` IN (");
            // One placeholder is added per id, and the trailing comma is removed in the next step.
            for (int i = 0; i < ids.length; i++) {
                query_builder.append("?,");
            }
            // The ORDER BY matches the one used when listing ids, so every page is a stable slice
            // of the same sequence.
            query_builder.deleteCharAt(query_builder.length() - 1).append(") ORDER BY `priority` ASC, `id` ASC LIMIT ").append(TICKETS_PER_PAGE).append(" OFFSET ").append((page - 1) * TICKETS_PER_PAGE);
            try (PreparedStatement statement = connection.prepareStatement(query_builder.toString())) {
                for (int i = 0; i < ids.length; i++) {
                    statement.setLong(i + 1, ids[i]);
                }
                try (ResultSet result = statement.executeQuery()) {
                    LinkedList<String> lines = new LinkedList<>();
                    // The header line comes first and is formatted with the current page and the
                    // total number of pages.
                    lines.add(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.list.message", ChatColor.AQUA), page, pages));
                    while (result.next()) {
                        long id = result.getLong(1);
                        // Status is stored as the enum name and read back with valueOf, while
                        // priority is stored as its ordinal and read back by indexing values(); a
                        // stored value with no matching enum constant throws.
                        Ticket.Status status = Ticket.Status.valueOf(result.getString(2));
                        // This reuses the priority parameter as a loop variable; the filter was
                        // already bound in the id query, so overwriting it here does not change
                        // which tickets are listed.
                        priority = Ticket.Priority.values()[result.getInt(3)];
                        lines.add(priority.getColor() + "#" + id + ": " + status.getColor() + status.name());
                    }
                    return lines.toArray(new String[0]);
                }
            }
        }
    }

    /**
     * Returns a collection of id values currently 'archived'.
     *
     * @param creator_id ID of the creator to search by.
     * @param assignee_id ID of the assignee to search by.
     * @param phrase Search phrase to search for.
     * @param priority Priority value to filter by.
     * @return The list of ticket id values listed or an empty list if there's no archived tickets.
     */
    public static long[] listArchivedTicketIds(UUID creator_id, UUID assignee_id, String phrase, Ticket.Priority priority) throws SQLException {
        // Mirrors listActiveTicketIds, with the same filter block and binding order; only the
        // status condition differs.
        try (Connection connection = HelpTickets.getDataSource().getConnection()) {
            StringBuilder selector_builder = new StringBuilder();
            if (creator_id != null || assignee_id != null || phrase != null || priority != null) {
                selector_builder.append(" AND");
            }
            if (creator_id != null) {
                if (creator_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    selector_builder.append(" `creator_id` IS NULL");
                } else {
                    selector_builder.append(" `creator_id`=?");
                }
            }
            if (assignee_id != null) {
                if (creator_id != null) {
                    selector_builder.append(" AND");
                }
                if (assignee_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    selector_builder.append(" `assignee_id` IS NULL");
                } else {
                    selector_builder.append(" `assignee_id`=?");
                }
            }
            if (phrase != null) {
                if (creator_id != null || assignee_id != null) {
                    selector_builder.append(" AND");
                }
                selector_builder.append(" `message` LIKE ?");
            }
            if (priority != null) {
                if (creator_id != null || assignee_id != null || phrase != null) {
                    selector_builder.append(" AND");
                }
                selector_builder.append(" `priority`=?");
            }
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                // The archive condition is the complement of the active one: any status that is
                // neither OPEN nor IN_PROGRESS, with the same two status placeholders at positions
                // 1 and 2.
                statement = connection.prepareStatement("SELECT `id` FROM `tickets` WHERE `status`!=? AND `status`!=?" + selector_builder.toString() + " ORDER BY `priority` ASC, `id` ASC");
                statement.setString(1, Ticket.Status.OPEN.name());
                statement.setString(2, Ticket.Status.IN_PROGRESS.name());
                int arg_index = 3;
                if (creator_id != null && !creator_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    statement.setString(arg_index++, creator_id.toString());
                }
                if (assignee_id != null && !assignee_id.equals(WebConstants.UNASSIGNED_UUID)) {
                    statement.setString(arg_index++, assignee_id.toString());
                }
                if (phrase != null) {
                    statement.setString(arg_index++, phrase);
                }
                if (priority != null) {
                    // priorities are stored by ordinal
                    statement.setInt(arg_index, priority.ordinal());
                }
                result = statement.executeQuery();
                LinkedList<Long> lines = new LinkedList<>();
                while (result.next()) {
                    lines.add(result.getLong(1));
                }
                return ArrayUtils.toPrimitive(lines.toArray(new Long[0]));
            } finally {
                if (result != null) {
                    result.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Lists a page of archived tickets as display lines.
     *
     * @param creator_id ID of the creator to search by.
     * @param assignee_id ID of the assignee to search by.
     * @param phrase Search phrase to search for.
     * @param page Page to display.
     * @param priority Priority value to filter by.
     * @return The array to display.
     */
    public static String[] listArchivedTickets(UUID creator_id, UUID assignee_id, String phrase, int page, Ticket.Priority priority) throws CommandException, SQLException {
        if (page < 1) {
            throw new InvalidArgumentException(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_low", ChatColor.RED));
        }
        // Uses the archived id set, so the page count and the IN list cover only non-active
        // tickets.
        long[] ids = listArchivedTicketIds(creator_id, assignee_id, phrase, priority);
        if (ids.length == 0) {
            return new String[]{HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.no_archived_tickets", ChatColor.RED)};
        }
        // Same page arithmetic as the active listing: 10 archived ids give ceil(10 / 9.0) = 2
        // pages.
        int pages = (int) Math.ceil(ids.length / (double) TICKETS_PER_PAGE);

        if (page > pages) {
            throw new InvalidArgumentException(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_high", ChatColor.RED), pages));
        }
        try (Connection connection = HelpTickets.getDataSource().getConnection()) {
            StringBuilder query_builder = new StringBuilder("SELECT `id`, `status`, `priority` FROM `tickets` WHERE `id` IN (");
            for (int i = 0; i < ids.length; i++) {
                query_builder.append("?,");
            }
            query_builder.deleteCharAt(query_builder.length() - 1).append(") ORDER BY `priority` ASC, `id` ASC LIMIT ").append(TICKETS_PER_PAGE).append(" OFFSET ").append((page - 1) * TICKETS_PER_PAGE);
            try (PreparedStatement statement = connection.prepareStatement(query_builder.toString())) {

                for (int i = 0; i < ids.length; i++) {
                    statement.setLong(i + 1, ids[i]);
                }
                try (ResultSet result = statement.executeQuery()) {
                    LinkedList<String> lines = new LinkedList<>();
                    // The header uses the archive message key and is formatted with page and total
                    // pages, just like the active listing.
                    lines.add(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.archive.message", ChatColor.AQUA), page, pages));
                    while (result.next()) {
                        long id = result.getLong(1);
                        Ticket.Status status = Ticket.Status.valueOf(result.getString(2));
                        priority = Ticket.Priority.values()[result.getInt(3)];
                        lines.add(priority.getColor() + "#" + id + ": " + status.getColor() + status.name());
                    }
                    return lines.toArray(new String[0]);
                }
            }
        }
    }

    /**
     * Returns a list of unacknowledged tickets a player has.
     *
     * @param uuid The ID of the user to search as
     * @return The list of unacknowledged tickets a player has or null if the list would be empty.
     */
    public static String[] getUpdatedTickets(UUID uuid) throws SQLException {
        try (Connection connection = HelpTickets.getDataSource().getConnection()) {
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                // Selects only tickets created by this user that still have creator_notified = 0;
                // this method reads the flag and does not change it.
                statement = connection.prepareStatement("SELECT `id` FROM `tickets` WHERE `creator_id`=? AND `creator_notified`=0");
                statement.setString(1, uuid.toString());
                result = statement.executeQuery();
                LinkedList<String> lines = new LinkedList<>();
                // The header line is added before any rows, so a list of size 1 afterwards means
                // no tickets were found.
                lines.add(HelpTickets.getInstance().getLanguage().getCapitalized("ticket.updated.message1", ChatColor.AQUA));
                while (result.next()) {
                    lines.add(ChatColor.YELLOW + "#" + result.getLong(1));
                }
                // Returning null instead of an empty array tells the caller there is nothing to
                // report; otherwise a closing line is added after the ticket ids.
                if (lines.size() == 1) {
                    return null;
                }
                lines.add(HelpTickets.getInstance().getLanguage().getCapitalized("ticket.updated.message2", ChatColor.AQUA));
                return lines.toArray(new String[0]);
            } finally {
                if (result != null) {
                    result.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Removes archived tickets that were last updated longer ago than the configured retention period.
     *
     * @return The number of removed tickets
     */
    public static int deleteArchivedTickets() throws SQLException {
        // A HikariDataSource is treated as MySQL and gets the NOW() - INTERVAL ? DAY form; any
        // other data source gets the JULIANDAY/DATE('now') date arithmetic.
        boolean mysql = (HelpTickets.getDataSource() instanceof HikariDataSource);
        try (Connection connection = HelpTickets.getDataSource().getConnection()) {
            PreparedStatement statement = null;
            try {
                String time_sub = (mysql) ? "(NOW() - INTERVAL ? DAY)" : "DATE(JULIANDAY(DATE('now')) - ?)";
                // Only non-active tickets whose last_updated is older than the cutoff are deleted;
                // OPEN and IN_PROGRESS tickets are never removed, whatever their age.
                statement = connection.prepareStatement("DELETE FROM `tickets` WHERE `status` != ? AND `status` != ? AND `last_updated` < " + time_sub);
                statement.setString(1, Ticket.Status.OPEN.name());
                statement.setString(2, Ticket.Status.IN_PROGRESS.name());
                // The retention in days comes from the keep_tickets_for config node, with a
                // default of 5, and is bound to the single placeholder inside the chosen time
                // expression.
                statement.setInt(3, HelpTickets.getInstance().getJsonConfig().getNode("keep_tickets_for", int.class, 5));
                // Returns the number of rows the delete affected, which ArchiveRemover uses to
                // decide whether to log.
                return statement.executeUpdate();
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Runnable that runs the old-ticket delete and logs how many rows were removed.
     */
    public static class ArchiveRemover implements Runnable {

        @Override
        public void run() {
            // The delete only runs when the archive_tickets config node is false; because its
            // default is true, nothing is deleted unless that node is explicitly turned off.
            if (!HelpTickets.getInstance().getJsonConfig().getNode("archive_tickets", boolean.class, true)) {
                try {
                    int removed = deleteArchivedTickets();
                    // A run that removes nothing writes no log line.
                    if (removed > 0) {
                        HelpTickets.getInstance().getLogger().info(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("ticket.archive.purge", ChatColor.RED), removed));
                    }
                } catch (SQLException e) {
                    // SQL failures are printed rather than rethrown, so run() always returns
                    // normally.
                    e.printStackTrace();
                }
            }
        }

    }

}
