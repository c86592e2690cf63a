/*
 * Models a help ticket and keeps it in SQL: a tickets row for its fields and ticket_actions rows
 * for its ordered action log. newTicket takes the next id from the counter in xdata and builds an
 * open, normal-priority ticket in memory. Setters and addComment change the ticket through
 * addLogEntry, which records the change, bumps last_updated and clears creator_notified.
 * saveTicket writes the whole ticket and rewrites its log, and loadTicket rebuilds both.
 * toChatString renders the ticket as localized, colored chat lines.
 */
package com.pelmedex.helptickets.ticket;

import com.pelmedex.helptickets.HelpTickets;
import com.pelmedex.helptickets.LocationWrapper;
import com.pelmedex.helptickets.Utils;
import com.pelmedex.helptickets.channels.ForgeMessageListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;

/**
 * Mutable ticket state. The id, creator, location, message, brand and creation time are fixed once
 * built, while assignee, status, priority, notification flag and log change through the methods
 * below.
 */
public class Ticket {
    private final long id;
    private final Date created;
    /**
     * Refreshed to the current time by every addLogEntry call, so any logged change also moves
     * this timestamp.
     */
    private Date last_updated;
    private final UUID creator_id;
    /**
     * Null means unassigned; toChatString shows a "nobody" label and saveTicket stores SQL NULL.
     */
    private UUID assignee_id;
    private final LocationWrapper location;
    private final String message;
    private final String client_brand;
    /**
     * False after any logged change, and true for a freshly created ticket.
     */
    private boolean creator_notified;
    private Status status;
    private Priority priority;
    /**
     * In-memory action log in chronological order, filled by loadTicket from the database and
     * appended to by addLogEntry.
     */
    private final LinkedList<LogEntry> log_entries = new LinkedList<>();

    public Ticket(long id, Date created, Date last_updated, UUID creator_id, UUID assignee_id, LocationWrapper location,
                  String message, String client_brand, boolean creator_notified, Status status, Priority priority) {
        this.id = id;
        this.created = created;
        this.last_updated = last_updated;
        this.creator_id = creator_id;
        this.assignee_id = assignee_id;
        this.location = location;
        this.message = message;
        this.client_brand = client_brand;
        this.creator_notified = creator_notified;
        this.status = status;
        this.priority = priority;
    }

    /**
     * Builds eleven lines in a fixed order: a header with the id, then priority, message,
     * location, status, creator, assignee, both dates, client brand and a final action-log line.
     * Null values are replaced by localized placeholders rather than printed.
     */
    public String[] toChatString() {
        HelpTickets.Language language = HelpTickets.getInstance().getLanguage();
        LinkedList<String> lines = new LinkedList<>();
        lines.add(ChatColor.AQUA.toString() + ChatColor.STRIKETHROUGH + "----------" + ChatColor.RESET +
                ChatColor.AQUA + "[" + ChatColor.YELLOW + language.getCapitalized("ticket.name") + " #" +
                id + ChatColor.AQUA + "]" + ChatColor.STRIKETHROUGH + "----------");
        lines.add(ChatColor.AQUA + language.getCapitalized("priority.name") + ": " + priority.color +
                priority.getLocalizedName());
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.message") + ": " + ChatColor.YELLOW + message);
        // A null location gives a red "unknown". If the location exists but its world does not,
        // the world name is replaced by red "unknown" and the rounded coordinates still follow.
        // For example, x=10.6 shows as 11.
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.location") + ": " + (location == null ?
                ChatColor.RED + " " + language.getCapitalized("unknown.name") :
                ((location.worldExists() ? ChatColor.YELLOW + location.toLocation().getWorld().getName() :
                        ChatColor.RED + language.getCapitalized("unknown.name")) + " " +
                        Math.round(location.getX()) + " " +
                        Math.round(location.getY()) + " " +
                        Math.round(location.getZ()))));
        lines.add(ChatColor.AQUA + language.getCapitalized("status.name") + ": " +
                status.color + status.getLocalizedName());
        // A null creator is shown as the console sender's name.
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.created_by") + ": " + ChatColor.YELLOW +
                (creator_id == null ? HelpTickets.getInstance().getServer().getConsoleSender().getName() :
                        Utils.getPlayerName(creator_id)));
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.assigned_to") + ": " + ChatColor.YELLOW +
                (assignee_id == null ? ChatColor.RED + language.getCapitalized("nobody.name") :
                        Utils.getPlayerName(assignee_id)));
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.date_created") + ": " + ChatColor.YELLOW +
                Utils.formatDatetime(created));
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.last_updated") + ": " + ChatColor.YELLOW +
                Utils.formatDatetime(last_updated));
        // Brands that ForgeMessageListener treats as vanilla show "no"; any other brand shows
        // "yes" followed by the brand string.
        lines.add(ChatColor.AQUA + language.getCapitalized("ticket.client_brand") + ": " +
                (ForgeMessageListener.isVanilla(client_brand) ?
                        ChatColor.RED + language.getCapitalized("no.name") :
                        ChatColor.GREEN + language.getCapitalized("yes.name") + ", " + client_brand));
        // The localized template is used as a format string with the ticket id as its argument.
        lines.add(ChatColor.AQUA + String.format(language.getCapitalized("ticket.action_log"), id));
        return lines.toArray(new String[0]);
    }

    public LocationWrapper getLocation() {
        return this.location;
    }

    public long getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastUpdated() {
        return last_updated;
    }

    public UUID getCreatorId() {
        return creator_id;
    }

    public UUID getAssigneeId() {
        return assignee_id;
    }

    /**
     * The field is set first and then a CHANGE_ASSIGNEE entry is logged. Its value is the
     * lowercase UUID text, or null when unassigning.
     */
    public void setAssigneeId(UUID assignee_id) {
        this.assignee_id = assignee_id;
        this.addLogEntry(Action.CHANGE_ASSIGNEE, assignee_id == null ? null : assignee_id.toString().toLowerCase());
    }

    /**
     * Returns the live list itself, so additions by a caller become part of the log that
     * saveTicket writes.
     */
    public LinkedList<LogEntry> getLogEntries() {
        return log_entries;
    }

    public Priority getPriority() {
        return priority;
    }

    public String getMessage() {
        return message;
    }

    public String getClientBrand() {
        return client_brand;
    }

    public boolean hasCreatorBeenNotified() {
        return creator_notified;
    }

    public void setCreatorNotified(boolean notified) {
        creator_notified = notified;
    }

    public void addComment(String comment) {
        this.addLogEntry(Action.COMMENT, comment);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The log stores the localized status name current at call time, not the enum constant name,
     * so the entry text depends on the active language.
     */
    public void setStatus(Status status) {
        this.status = status;
        this.addLogEntry(Action.CHANGE_STATUS, status.getLocalizedName());
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
        this.addLogEntry(Action.CHANGE_PRIORITY, priority.getLocalizedName());
    }

    /**
     * Every logged change goes through here. The entry is stamped with the ticket's id and the
     * current time, last_updated is refreshed and creator_notified is reset so the change counts
     * as unseen.
     */
    public void addLogEntry(Action action, String value) {
        this.log_entries.add(new LogEntry(this.id, new Date(), action, value));
        this.last_updated = new Date();
        this.creator_notified = false;
    }

    /**
     * Only players who are online at call time are collected. An unassigned ticket contributes at
     * most the creator.
     */
    public void broadcastUpdate() {
        LinkedList<OfflinePlayer> recipients = new LinkedList<>();
        OfflinePlayer creator = HelpTickets.getInstance().getServer().getOfflinePlayer(creator_id);
        if (creator.isOnline()) {
            recipients.add(creator);
        }
        OfflinePlayer assignee = assignee_id == null ? null :
                HelpTickets.getInstance().getServer().getOfflinePlayer(assignee_id);
        if (assignee != null && assignee.isOnline()) {
            recipients.add(assignee);
        }
        // Recipients are collected, but nothing is sent to them yet
        for (OfflinePlayer player : recipients) {
        }
    }

    /**
     * Reads the last_ticket_id counter from xdata, treating a missing row as 0, then stores
     * counter+1 and uses it as the new id. With no row, the first ticket gets id 1. Only the
     * counter is written here; the tickets row is written later by saveTicket.
     */
    public static Ticket newTicket(UUID creator_id, LocationWrapper location, String message) throws SQLException {
        long last_id = 0;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            connection = HelpTickets.getDataSource().getConnection();
            statement = connection.prepareStatement("SELECT `value` FROM `xdata` WHERE `key`='last_ticket_id'");
            result = statement.executeQuery();
            if (result.next()) {
                last_id = result.getLong(1);
            }
        } finally {
            if (result != null) {
                result.close();
            }
            if (statement != null) {
                statement.close();
                // The variables are nulled after closing because they are reused by the second try
                // block below.
                statement = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }

        try {
            connection = HelpTickets.getDataSource().getConnection();
            statement = connection.prepareStatement("REPLACE INTO `xdata` VALUES ('last_ticket_id', ?)");
            statement.setLong(1, last_id + 1);
            statement.executeUpdate();

            // The new ticket starts OPEN, NORMAL priority, unassigned and with creator_notified
            // true. Its client brand comes from the mods the Forge listener recorded for the
            // creator.
            return new Ticket(last_id + 1, new Date(), new Date(), creator_id, null, location, message,
                    HelpTickets.getInstance().getForgeListener().getClientMods(creator_id).getBrand(), true,
                    Status.OPEN, Priority.NORMAL);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns null when no tickets row has this id. Otherwise it builds the ticket from the row
     * and then appends its ticket_actions rows in ascending performed order. A single connection
     * serves both queries and is closed in the outer finally.
     */
    public static Ticket loadTicket(long id) throws SQLException {
        Connection connection = HelpTickets.getDataSource().getConnection();
        try {
            PreparedStatement statement = null;
            ResultSet result = null;
            Ticket ticket;
            try {
                statement = connection.prepareStatement("SELECT * FROM `tickets` WHERE `id`=?");
                statement.setLong(1, id);
                result = statement.executeQuery();
                if (!result.next()) {
                    return null;
                }

                // Status is parsed by constant name and priority by array index, which mirrors
                // saveTicket writing name() and ordinal(). A stored priority index outside the
                // enum's range would throw here.
                ticket = new Ticket(result.getLong("id"), new Date(result.getTimestamp("created").getTime()),
                        new Date(result.getTimestamp("last_updated").getTime()),
                        uuidFromString(result.getString("creator_id")),
                        uuidFromString(result.getString("assignee_id")),
                        LocationWrapper.fromJson(result.getString("location")),
                        result.getString("message"),
                        result.getString("client_brand"),
                        result.getInt("creator_notified") != 0,
                        Status.valueOf(result.getString("status")),
                        Priority.values()[result.getInt("priority")]);
            } finally {
                if (result != null) {
                    result.close();
                    // Statement and result are nulled so the second block's finally only closes
                    // objects it opened itself.
                    result = null;
                }
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            }

            try {
                statement = connection.prepareStatement("SELECT * FROM `ticket_actions` WHERE `ticket_id`=?" +
                        " ORDER BY `performed` ASC");
                statement.setLong(1, id);
                result = statement.executeQuery();
                while (result.next()) {
                    // Columns are read by position 1 to 4 as ticket_id, performed, action and
                    // value, the same order saveTicket inserts them.
                    ticket.log_entries.add(new LogEntry(result.getLong(1), new Date(result.getTimestamp(2).getTime()),
                            Action.valueOf(result.getString(3)), result.getString(4)));
                }
            } finally {
                if (result != null) {
                    result.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
            return ticket;
        } finally {
            connection.close();
        }
    }

    /**
     * Maps a null column to a null UUID; any non-null text must be in standard UUID form or
     * UUID.fromString throws.
     */
    public static UUID uuidFromString(String string) {
        return string == null ? null : UUID.fromString(string);
    }

    /**
     * Writes the ticket in three steps on one connection. It replaces the tickets row, deletes
     * every existing ticket_actions row for the id, and then inserts the whole in-memory log
     * again. The delete must come before the insert, or rows saved earlier would be duplicated.
     */
    public static void saveTicket(Ticket ticket) throws SQLException {
        Connection connection = HelpTickets.getDataSource().getConnection();
        try {
            PreparedStatement statement = null;
            try {
                statement = connection.prepareStatement("REPLACE INTO `tickets` (`id`, `created`, `last_updated`," +
                        " `creator_id`, `assignee_id`, `location`, `message`, `client_brand`, `creator_notified`," +
                        " `status`, `priority`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                statement.setLong(1, ticket.id);
                statement.setTimestamp(2, new Timestamp(ticket.created.getTime()));
                statement.setTimestamp(3, new Timestamp(ticket.last_updated.getTime()));
                // UUIDs are stored as lowercase text and nulls pass through as SQL NULL, matching
                // what uuidFromString reads back.
                statement.setString(4, ticket.creator_id == null ? null : ticket.creator_id.toString().toLowerCase());
                statement.setString(5, ticket.assignee_id == null ? null : ticket.assignee_id.toString().toLowerCase());
                statement.setString(6, LocationWrapper.toJson(ticket.location));
                statement.setString(7, ticket.message);
                statement.setString(8, ticket.client_brand);
                statement.setInt(9, ticket.creator_notified ? 1 : 0);
                statement.setString(10, ticket.status.name());
                // Priority is stored by ordinal, so the constants' declaration order is part of
                // the stored format.
                statement.setInt(11, ticket.priority.ordinal());
                statement.execute();
            } finally {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            }

            try {
                statement = connection.prepareStatement("DELETE FROM `ticket_actions` WHERE `ticket_id`=?");
                statement.setLong(1, ticket.id);
                statement.execute();
            } finally {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            }

            // An empty log skips the insert, leaving the ticket with no action rows after the
            // delete above.
            if (ticket.log_entries.size() > 0) {
                try {
                    // Builds one INSERT from a SELECT chain: the first SELECT names the columns
                    // and each further entry adds a UNION ALL SELECT. With 3 entries there are 2
                    // UNION ALL clauses and 12 parameters.
                    StringBuilder query_builder = new StringBuilder("INSERT INTO `ticket_actions`" +
                            " SELECT ? AS `ticket_id`, ? AS `performed`, ? AS `action`, ? AS `value`");
                    for (int i = 0; i < ticket.log_entries.size() - 1; i++) {
                        query_builder.append(" UNION ALL SELECT ?, ?, ?, ?");
                    }
                    statement = connection.prepareStatement(query_builder.toString());
                    // Parameters are bound in groups of four per entry, in list order, matching
                    // the placeholders built above.
                    int arg_index = 1;
                    for (LogEntry entry : ticket.log_entries) {
                        statement.setLong(arg_index++, entry.ticket_id);
                        statement.setTimestamp(arg_index++, new Timestamp(entry.performed.getTime()));
                        statement.setString(arg_index++, entry.action.name());
                        statement.setString(arg_index++, entry.value);
                    }
                    statement.execute();
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Stored by name() in ticket_actions and read back with valueOf, so renaming a constant makes
     * older rows fail to load.
     */
    public enum Action {
        COMMENT,
        CHANGE_ASSIGNEE,
        CHANGE_PRIORITY,
        CHANGE_STATUS
    }

    /**
     * Declared from most to least urgent. The ordinal is what the tickets table stores, so
     * reordering or inserting constants changes the meaning of saved rows.
     */
    public enum Priority {
        CRITICAL(ChatColor.DARK_RED, "priority.critical"),
        HIGH(ChatColor.RED, "priority.high"),
        NORMAL(ChatColor.YELLOW, "priority.normal"),
        LOW(ChatColor.GREEN, "priority.low"),
        WISHLIST(ChatColor.BLUE, "priority.wishlist");

        private final String language_node;
        private final ChatColor color;

        Priority(ChatColor color, String language_node) {
            this.color = color;
            this.language_node = language_node;
        }

        public ChatColor getColor() {
            return this.color;
        }

        /**
         * Resolved through the active language on every call, in uppercase form.
         */
        public String getLocalizedName() {
            return HelpTickets.getInstance().getLanguage().getUppercase(language_node);
        }

        /**
         * Accepts either the constant name or the localized name, ignoring case, checking
         * constants in declaration order. Returns null when neither matches.
         */
        public static Priority get(String name) {
            for (Priority priority : Priority.values()) {
                if (priority.name().equalsIgnoreCase(name)) {
                    return priority;
                }
                if (priority.getLocalizedName().equalsIgnoreCase(name)) {
                    return priority;
                }
            }
            return null;
        }

        /**
         * Clamps out-of-range indexes instead of failing. For example, -1 gives CRITICAL, 7 gives
         * WISHLIST and 2 gives NORMAL.
         */
        public static Priority get(int value) {
            if (value < 0) {
                return CRITICAL;
            } else if (value >= Priority.values().length) {
                return WISHLIST;
            }
            return Priority.values()[value];
        }

        @Override
        public String toString() {
            // Produces the constant name and localized name joined by a slash, such as NORMAL
            // followed by its translation.
            return this.name() + "/" + this.getLocalizedName();
        }
    }

    /**
     * Stored by name() in the tickets table and parsed with valueOf on load, so constant names
     * must stay stable.
     */
    public enum Status {
        OPEN(ChatColor.GREEN, "status.open"),
        IN_PROGRESS(ChatColor.GOLD, "status.in_progress"),
        CANCELLED(ChatColor.RED, "status.cancelled"),
        CLOSED(ChatColor.RED, "status.closed"),
        RESOLVED(ChatColor.RED, "status.resolved");

        private final String language_node;
        private final ChatColor color;

        Status(ChatColor color, String language_node) {
            this.color = color;
            this.language_node = language_node;
        }

        public ChatColor getColor() {
            return this.color;
        }

        public String getLocalizedName() {
            return HelpTickets.getInstance().getLanguage().getUppercase(language_node);
        }

        /**
         * Matches the constant or localized name, ignoring case. Unlike Priority.get, an unmatched
         * name falls back to OPEN rather than null.
         */
        public static Status get(String name) {
            for (Status status : Status.values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status;
                }
                if (status.getLocalizedName().equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return Status.OPEN;
        }

        @Override
        public String toString() {
            return this.name() + "/" + this.getLocalizedName();
        }
    }

    /**
     * One immutable action record. ticket_id ties it to its ticket and performed orders it within
     * the log, and saveTicket writes its four fields in this order.
     */
    public static class LogEntry {
        private final long ticket_id;
        private final Date performed;
        private final Action action;
        /**
         * Action-specific text such as a comment, a lowercase UUID or a localized status or
         * priority name; it may be null when unassigning.
         */
        private final String value;

        public LogEntry(long ticket_id, Date performed, Action action, String value) {
            this.ticket_id = ticket_id;
            this.performed = performed;
            this.action = action;
            this.value = value;
        }

        public long getTicketId() {
            return ticket_id;
        }

        public Date getPerformed() {
            return performed;
        }

        public Action getAction() {
            return action;
        }

        public String getValue() {
            return value;
        }
    }
}
