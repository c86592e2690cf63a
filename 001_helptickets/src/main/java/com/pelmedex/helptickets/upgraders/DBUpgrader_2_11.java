/*
 * Passes version 2.11 and its schema script path to VersionCheckingDBUpgrader and supplies the
 * notes for this upgrade.
 */
package com.pelmedex.helptickets.upgraders;

/**
 * Version <code>2.11</code>.
 * 
 */
public class DBUpgrader_2_11 extends VersionCheckingDBUpgrader {
    public DBUpgrader_2_11() {
        super(2.11, "/schema_upgrade_2_11.sql");
    }
    
    @Override
    public String[] getNotes() {
        return new String[] {
                "Adds \"client_brand\" field to tickets",
                "Existing tickets will be converted",
        };
    }
}
