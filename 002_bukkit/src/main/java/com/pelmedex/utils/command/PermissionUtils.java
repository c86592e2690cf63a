package com.pelmedex.utils.command;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

/**
 * Permission checks that honour wildcards: a.b.*, a.* and * each grant a.b.c.
 */
public class PermissionUtils {

    /**
     * True for a null node (a command with no permission), for a node the sender holds, and for a
     * node that one of the sender's wildcards covers.
     */
    public static boolean hasPermission(CommandSender sender, String node) {
        if (node == null || sender.hasPermission(node)) {
            return true;
        }
        String prefix = node;
        int dot;
        while ((dot = prefix.lastIndexOf('.')) != -1) {
            prefix = prefix.substring(0, dot);
            if (sender.hasPermission(prefix + ".*")) {
                return true;
            }
        }
        return sender.hasPermission("*");
    }

    /**
     * Grants the player each permission the server knows that one of its wildcards covers, so that
     * a plain hasPermission sees it too.
     */
    public static void explodeKnownWildcardPermissions(Player player) {
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("ShortUtils");
        for (Permission permission : Bukkit.getServer().getPluginManager().getPermissions()) {
            if (!player.hasPermission(permission.getName()) && hasPermission(player, permission.getName())) {
                player.addAttachment(plugin, permission.getName(), true);
            }
        }
    }
}
