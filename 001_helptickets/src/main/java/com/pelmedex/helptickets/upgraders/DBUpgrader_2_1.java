package com.pelmedex.helptickets.upgraders;

import com.pelmedex.helptickets.HelpTickets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import javax.sql.DataSource;

/**
 * Version <code>2.1</code>.
 * 
 */
public class DBUpgrader_2_1 extends DBUpgrader {
    private final static String sqlite_query = "PRAGMA table_info(`tickets`)";
    private final static String mysql_query = "SELECT `COLUMN_NAME` FROM `information_schema`.`columns` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`='tickets'";
    
    @Override
    public boolean requiresUpgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        try (Connection c = data_source.getConnection(); PreparedStatement ps = c.prepareStatement(mysql ? mysql_query : sqlite_query)) {
            if (mysql) ps.setString(1, dbname);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String col_name = rs.getString(mysql ? "COLUMN_NAME" : "name");
                    // Stops at the first match; for columns id, title, priority it returns false
                    // on the third row.
                    if (col_name.equals("priority")) return false;
                }
            }
        }
        // Reached when no row is named priority, including when tickets does not exist and the
        // query returns no rows.
        return true;
    }
    
    @Override
    public void upgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        Scanner s = new Scanner(HelpTickets.class.getResourceAsStream("/schema_upgrade_2_1.sql")).useDelimiter("\\Z");
        String query = s.hasNext() ? s.next() : "";
        s.close();
        
        try (Connection c = data_source.getConnection()) {
            // Checks stay off for the whole script and are switched back on before the connection
            // closes.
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
        // Notes only describe the change and play no part in the check.
        return new String[] {
                "Adds \"priority\" field to tickets",
                "Existing tickets will be converted",
        };
    }
}
