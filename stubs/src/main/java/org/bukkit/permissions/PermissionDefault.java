/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return this == TRUE || (this == OP && op) || (this == NOT_OP && !op);
    }

    /** Reads a plugin.yml default: true, false, op or "not op"; anything else is null. */
    public static PermissionDefault getByName(String name) {
        switch (name.toLowerCase().replaceAll("[^a-z]", "")) {
            case "true": return TRUE;
            case "false": return FALSE;
            case "op": return OP;
            case "notop": return NOT_OP;
            default: return null;
        }
    }
}
