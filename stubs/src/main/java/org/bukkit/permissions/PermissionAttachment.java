/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.permissions;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** What Player.addAttachment hands back: the grant itself is kept by the player. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Player permissible;

    public PermissionAttachment(Plugin plugin, Player permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }
}
