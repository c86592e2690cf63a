/*
 * Moves the schema to the 2.0 layout when the ticket_actions table is absent. requiresUpgrade
 * counts that table in the backend's catalog. upgrade reads the 2.0 upgrade script and runs it
 * statement by statement through executeSqlBatch, between switching foreign-key checks off and
 * back on for that connection.
 */
package com.pelmedex.helptickets.upgraders;

import com.pelmedex.helptickets.HelpTickets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import javax.sql.DataSource;

/**
 * Version <code>2.0</code>.
 * 
 */
public class DBUpgrader_2_0 extends DBUpgrader {
    /**
     * Only the one table name is counted, so the result is 0 or 1.
     */
    private final static String sqlite_query = "SELECT COUNT(*) FROM `sqlite_master` WHERE `type`='table' AND `name`='ticket_actions'";
    private final static String mysql_query = "SELECT COUNT(*) FROM `information_schema`.`tables` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`='ticket_actions'";
    
    @Override
    public boolean requiresUpgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        try (Connection c = data_source.getConnection(); PreparedStatement ps = c.prepareStatement(mysql ? mysql_query : sqlite_query)) {
            if (dbname != null) ps.setString(1, dbname);
            try (ResultSet rs = ps.executeQuery()) {
                // A count of 0, or no row at all, means ticket_actions is missing and the upgrade
                // applies; a count of 1 skips it.
                return !rs.next() || rs.getInt(1) == 0;
            }
        }
    }
    
    @Override
    public void upgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        // Reads the whole script as one string; executeSqlBatch then splits it on every semicolon,
        // so no statement in it may contain a literal semicolon.
        Scanner s = new Scanner(HelpTickets.class.getResourceAsStream("/schema_upgrade_2_0.sql")).useDelimiter("\\Z");
        String query = s.hasNext() ? s.next() : "";
        s.close();
        
        try (Connection c = data_source.getConnection()) {
            // The script runs with constraint checks off, and they are turned back on only after
            // the whole batch succeeds.
            try (PreparedStatement ps = c.prepareStatement(mysql ? "SET FOREIGN_KEY_CHECKS = 0" : "PRAGMA foreign_keys = OFF")) {
                ps.execute();
            }
            executeSqlBatch(c, query);
            try (PreparedStatement ps = c.prepareStatement(mysql ? "SET FOREIGN_KEY_CHECKS = 1" : "PRAGMA foreign_keys = ON")) {
                ps.execute();
            }
        }
    }
    
    @Override
    public String[] getNotes() {
        // These notes describe the outcome; they are not used to decide whether the upgrade
        // applies.
        return new String[] {
                "Normalizes the database",
                "Existing tickets will be converted, but will be stripped of comments",
        };
    }
}
