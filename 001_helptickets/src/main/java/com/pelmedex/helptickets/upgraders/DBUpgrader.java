package com.pelmedex.helptickets.upgraders;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * <code>DBUpgrader</code> should be extended every time the database needs to be upgraded. Extending instances may not
 * have any other public methods or declarations besides those of this class.
 * 
 */
public abstract class DBUpgrader {
    /**
     * Returns {@code true} if and only if this upgrader should be applied.
     * 
     * @param data_source
     *            The data source whose database to query.
     * @param mysql
     *            {@code true} if the database is a MySQL database or {@code false} if it's a SQLite database.
     * @param dbname
     *            The name of the MySQL database. Can be null if {@code mysql} equals {@code false}.
     * @throws SQLException
     *             If a SQL error is encountered.
     */
    public abstract boolean requiresUpgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException;

    /**
     * Upgrades the database to this particular upgrade.
     * 
     * @param data_source
     *            The data source whose database to upgrade.
     * @param mysql
     *            {@code true} if the database is a MySQL database or {@code false} if it's a SQLite database.
     * @param dbname
     *            The name of the MySQL database. Can be null if {@code mysql} equals {@code false}.
     * @throws SQLException
     *             If a SQL error is encountered.
     */
    public abstract void upgrade(DataSource data_source, boolean mysql, String dbname) throws SQLException;

    /**
     * @return Notes regarding what this upgrade does to the database. Must be vague and should not go into specifics.
     */
    public abstract String[] getNotes();

    /**
     * Runs each semicolon-separated statement in query on c, one at a time. Scripts must not hold
     * a semicolon inside a literal or body, since it would split there too.
     */
    protected void executeSqlBatch(Connection c, final String query) throws SQLException {
        for (String sql : query.split(";")) {
            // Trailing semicolons and an empty script leave blank pieces, which are skipped.
            if (sql.trim().isEmpty()) {
                continue;
            }
            // Each statement is closed after it runs; c stays open and is closed by the caller.
            try (PreparedStatement ps = c.prepareStatement(sql.trim())) {
                ps.execute();
            }
        }
    }
}
