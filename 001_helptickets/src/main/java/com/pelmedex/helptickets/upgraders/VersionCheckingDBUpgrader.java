/*
 * Upgrades a database schema by running a bundled SQL script when the stored schema version is
 * missing or older than the version this upgrader was built with. requiresUpgrade reads the
 * schema_version row from xdata, and upgrade runs the script with foreign-key checks off, then
 * records the new version.
 */
package com.pelmedex.helptickets.upgraders;

import com.pelmedex.helptickets.HelpTickets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import javax.sql.DataSource;

public abstract class VersionCheckingDBUpgrader extends DBUpgrader {
    private final double version;
    private final String schema_file_name;

    public VersionCheckingDBUpgrader(double version, String schema_file_name) {
        this.version = version;
        this.schema_file_name = schema_file_name;
    }

    @Override
    public final boolean requiresUpgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        try (Connection conn = data_source.getConnection();
             PreparedStatement select_version = conn.prepareStatement("SELECT `value` FROM `xdata` WHERE `key`='schema_version'")) {
            try (ResultSet result_set = select_version.executeQuery()) {
                // No schema_version row counts as needing an upgrade. Otherwise compare part by
                // part: stored 2.4 below version 2.11 upgrades, stored 3.0 does not.
                return !result_set.next() || isBelowVersion(result_set.getString(1), version);
            }
        }
    }

    /**
     * Compares dot-separated integer parts from the left, treating missing stored parts as zero.
     * Stored parts beyond the version's length are ignored, so "2.0.5" against 2.0 is not below. A
     * non-numeric part throws NumberFormatException.
     */
    static boolean isBelowVersion(String stored, double version) {
        String[] have = stored.trim().split("\\."), want = Double.toString(version).split("\\.");
        for (int i = 0; i < want.length; i++) {
            int have_part = i < have.length ? Integer.parseInt(have[i]) : 0, want_part = Integer.parseInt(want[i]);
            if (have_part != want_part) return have_part < want_part;
        }
        return false;
    }

    @Override
    public final void upgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException {
        // Read the whole schema file as a single string
        Scanner scanner = new Scanner(HelpTickets.class.getResourceAsStream(schema_file_name)).useDelimiter("\\Z");
        String sql = "";
        // An empty resource leaves sql as the empty string.
        if (scanner.hasNext()) {
            sql = scanner.next();
        }
        scanner.close();

        try (Connection connection = data_source.getConnection()) {
            // The flag picks MySQL or SQLite syntax; checks stay off while the script runs so its
            // statements are not checked against foreign keys.
            try (PreparedStatement ps = connection.prepareStatement(mysql ? "SET FOREIGN_KEY_CHECKS = 0" : "PRAGMA foreign_keys = OFF")) {
                ps.execute();
            }

            executeSqlBatch(connection, sql);

            try (PreparedStatement ps = connection.prepareStatement(mysql ? "SET FOREIGN_KEY_CHECKS = 1" : "PRAGMA foreign_keys = ON")) {
                ps.execute();
            }

            // Reached only if the script did not throw. REPLACE overwrites any existing
            // schema_version row instead of adding a second one.
            try (PreparedStatement ps_set_version = connection.prepareStatement("REPLACE INTO `xdata` VALUES ('schema_version', ?)")) {
                ps_set_version.setDouble(1, version);
                ps_set_version.execute();
            }
        }
    }

}
