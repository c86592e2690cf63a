/*
 * Sends ticket reminders to online players by scheduling asynchronous database lookups that end in
 * chat messages. Players with the manage permission get, 10 ticks later, the count of OPEN plus
 * IN_PROGRESS tickets and the count of IN_PROGRESS tickets assigned to them. Players with the
 * create permission get, 15 ticks later, each line returned by TicketManager.getUpdatedTickets.
 * The no-argument run covers every online player and skips the count message when nothing is open.
 * The static run handles one player, and passing false makes it send the counts even when they are
 * zero.
 */
package com.pelmedex.helptickets;

import com.pelmedex.helptickets.ticket.Ticket;
import com.pelmedex.helptickets.ticket.TicketManager;
import com.pelmedex.utils.command.PermissionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Send users information possibly helpful to their user role.
 */
public class ReminderTask implements Runnable {

    @Override
    public void run() {
        for (Player player : HelpTickets.getInstance().getServer().getOnlinePlayers()) {
            // If there are no tickets we don't need to tell anyone
            run(player, true);
        }
    }

    /**
     * ignore_if_none decides whether a zero open count ends the manage task silently. The
     * permission checks run on the calling thread, and the queries run later on scheduler threads.
     */
    public static void run(final Player player, final boolean ignore_if_none) {
        // Read once, before either task is scheduled, and captured by both tasks so their messages
        // strip colours the same way.
        final boolean strip_colors = HelpTickets.getInstance().getJsonConfig().getNode("strip_ingame_colors", boolean.class, false);

        if (PermissionUtils.hasPermission(player, "helptickets.manage")) {
            // Runs asynchronously, so the database round trips don't hold up the caller's thread.
            HelpTickets.getInstance().getServer().getScheduler().scheduleAsyncDelayedTask(HelpTickets.getInstance(), new Runnable() {

                @Override
                public void run() {
                    // These stay 0 if a query throws, but the catch then sends the error message
                    // instead of the counts.
                    long open_tickets = 0;
                    long assigned_tickets = 0;
                    Connection connection = null;
                    PreparedStatement statement = null;
                    ResultSet result = null;
                    try {
                        try {
                            connection = HelpTickets.getDataSource().getConnection();
                            statement = connection.prepareStatement("SELECT COUNT(*) FROM `tickets` WHERE `status`=? OR `status`=?");
                            statement.setString(1, Ticket.Status.OPEN.name());
                            statement.setString(2, Ticket.Status.IN_PROGRESS.name());
                            result = statement.executeQuery();
                            // COUNT(*) without GROUP BY always yields exactly one row, so the
                            // result of next() needs no check.
                            result.next();
                            open_tickets = result.getLong(1);
                        } finally {
                            if (result != null) {
                                result.close();
                            }
                            if (statement != null) {
                                statement.close();
                                // Nulled so that if the second block fails before reassigning
                                // them, its finally doesn't close these again.
                                statement = null;
                            }
                            if (connection != null) {
                                connection.close();
                                connection = null;
                            }
                        }

                        // With no open tickets and ignore_if_none true, nothing is sent. For
                        // example, a login check with 0 open tickets stays quiet, while a call
                        // passing false reports "0, 0". The first block's finally has already
                        // closed its resources before this return.
                        if (open_tickets == 0 && ignore_if_none) {
                            return;
                        }

                        try {
                            connection = HelpTickets.getDataSource().getConnection();
                            // TODO: Helper enabled check?
                            statement = connection.prepareStatement("SELECT COUNT(*) FROM `tickets` WHERE `status`=? AND `assignee_id`=?");
                            statement.setString(1, Ticket.Status.IN_PROGRESS.name());
                            // The assignee column is matched against the UUID's standard string
                            // form.
                            statement.setString(2, player.getUniqueId().toString());
                            result = statement.executeQuery();
                            result.next();
                            assigned_tickets = result.getLong(1);

                            // The localized pattern gets the two counts as its two arguments. For
                            // example, 5 open and 2 assigned fills in 5 then 2.
                            String send_message = String.format(HelpTickets.getInstance().getLanguage().getCapitalized("login.ticketinfo", ChatColor.AQUA), open_tickets, assigned_tickets);
                            player.sendMessage(HelpTickets.formatMessage(send_message, strip_colors));
                        } finally {
                            if (result != null) {
                                result.close();
                            }
                            if (statement != null) {
                                statement.close();
                            }
                            if (connection != null) {
                                connection.close();
                            }
                        }
                    } catch (SQLException e) {
                        // This one catch covers both query blocks, so a failure in either sends
                        // only the database error message.
                        e.printStackTrace();
                        String send_message = HelpTickets.getInstance().getLanguage().getCapitalized("database_error_message", ChatColor.RED);
                        player.sendMessage(HelpTickets.formatMessage(send_message, strip_colors));
                    }
                }
            }, 10);
        }

        // This check is independent of the manage check, so a player with both permissions gets
        // both tasks, with the updates arriving 5 ticks after the counts.
        if (PermissionUtils.hasPermission(player, "helptickets.create")) {
            HelpTickets.getInstance().getServer().getScheduler().scheduleAsyncDelayedTask(HelpTickets.getInstance(), new Runnable() {
                @Override
                public void run() {
                    try {
                        String[] lines = TicketManager.getUpdatedTickets(player.getUniqueId());
                        // A null result sends nothing.
                        if (lines != null) {
                            for (String line : lines) {
                                player.sendMessage(HelpTickets.formatMessage(line, strip_colors));
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        String send_message = HelpTickets.getInstance().getLanguage().getCapitalized("database_error_message", ChatColor.RED);
                        player.sendMessage(HelpTickets.formatMessage(send_message, strip_colors));
                    }
                }
            }, 15);
        }
    }
}
