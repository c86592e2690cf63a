/*
 * Passes version 3.0 and its schema script path to VersionCheckingDBUpgrader and supplies one note
 * for this upgrade.
 */
package com.pelmedex.helptickets.upgraders;

/**
 * Version <code>3.0</code>.
 * 
 */
public class DBUpgrader_3_0 extends VersionCheckingDBUpgrader {
    public DBUpgrader_3_0() {
        super(3.0, "/schema_upgrade_3_0.sql");
    }
    
    @Override
    public String[] getNotes() {
        return new String[] {
                "Add table for web interface",
        };
    }
}
