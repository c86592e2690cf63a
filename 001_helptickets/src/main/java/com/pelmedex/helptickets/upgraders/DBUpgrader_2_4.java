/*
 * Adds schema versioning to the database. requiresUpgrade reads schema_version from xdata and
 * compares it with 2.4. upgrade runs the 2.4 script as a semicolon-split batch with foreign-key
 * checks off for that connection.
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
 * Version <code>2.4</code>.
 * 
 */
public class DBUpgrader_2_4 extends DBUpgrader {
    /**
     * Target version that the stored schema_version value is measured against.
     */
    private final static double schema_version = 2.4;
    
    @Override
    public boolean requiresUpgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        // The query needs the xdata table to exist; if it is missing, executing the query throws
        // an SQLException.
        try (Connection c = data_source.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT `value` FROM `xdata` WHERE `key`='schema_version'")) {
            try (ResultSet rs = ps.executeQuery()) {
                // No row means the database predates versioning. Otherwise the value is compared
                // part by part: stored 2.1 is below 2.4 and upgrades, while 2.4, 2.11 or 3.0 does not.
                return !rs.next() || VersionCheckingDBUpgrader.isBelowVersion(rs.getString(1), schema_version);
            }
        }
    }
    
    @Override
    public void upgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        // Read the schema from file
        Scanner s = new Scanner(HelpTickets.class.getResourceAsStream("/schema_upgrade_2_4.sql")).useDelimiter("\\Z");
        // An empty resource leaves an empty string, so the batch executes no statements.
        String query = s.hasNext() ? s.next() : "";
        s.close();
        
        try (Connection c = data_source.getConnection()) {
            // Checks are off so the script's statements run in file order even where tables
            // reference one another.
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
        // The single note describes what this upgrade does.
        return new String[] {
                "Add database schema versioning",
        };
    }
}
