/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final PermissionDefault default_value;

    public Permission(String name, PermissionDefault default_value) {
        this.name = name;
        this.default_value = default_value;
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return default_value; }
}
