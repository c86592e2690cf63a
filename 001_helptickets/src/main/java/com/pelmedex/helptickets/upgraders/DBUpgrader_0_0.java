/*
 * Creates the base schema when the database lacks its core tables. requiresUpgrade asks the chosen
 * backend's catalog how many of the tables tickets and xdata exist. upgrade runs the bundled blank
 * schema script as a semicolon-split batch, with foreign-key checks off for that connection.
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
 * Version <code>0.0</code>.
 * 
 */
public class DBUpgrader_0_0 extends DBUpgrader {
    /**
     * Counts tables in SQLite's own catalog and has no placeholder, unlike the MySQL query below.
     */
    private final static String sqlite_query = "SELECT COUNT(*) FROM `sqlite_master` WHERE `type`='table' AND (`name`='tickets' OR `name`='xdata')";
    private final static String mysql_query = "SELECT COUNT(*) FROM `information_schema`.`tables` WHERE `TABLE_SCHEMA`=? AND (`TABLE_NAME`='tickets' OR `TABLE_NAME`='xdata')";
    
    @Override
    public boolean requiresUpgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        try (Connection c = data_source.getConnection(); PreparedStatement ps = c.prepareStatement(mysql ? mysql_query : sqlite_query)) {
            if (dbname != null) ps.setString(1, dbname);
            try (ResultSet rs = ps.executeQuery()) {
                // With both tables present the count is 2 and nothing runs; with one or none it is
                // 1 or 0 and the schema is created.
                return !rs.next() || rs.getInt(1) < 2;
            }
        }
    }
    
    @Override
    public void upgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        // Read the schema from file
        Scanner s = new Scanner(HelpTickets.class.getResourceAsStream("/schema_blank.sql")).useDelimiter("\\Z");
        // The \Z delimiter makes the whole resource one token, and an empty resource gives an
        // empty string, whose blank piece executeSqlBatch skips.
        String query = s.hasNext() ? s.next() : "";
        s.close();
        
        try (Connection c = data_source.getConnection()) {
            // Foreign-key checks are off so the script's statements run in file order even where
            // tables reference one another.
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
        return null;
    }
}
