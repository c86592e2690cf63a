/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    /**
     * This stub always renames and returns true; Bukkit's Command refuses with false once the
     * command is registered.
     */
    public boolean setName(String name) { this.name = name; return true; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = aliases; return this; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermissionMessage() { return permissionMessage; }
    public Command setPermissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; return this; }
}
