/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** A player known to the stand-in server, online or not; its chat is printed as "[name] text". */
public class Player implements OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> granted = new HashMap<>();
    private Location location;
    private boolean op, online, played_before;

    public Player(String name) {
        this.name = name;
        // The UUID an offline-mode server derives from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean hasPlayedBefore() { return played_before; }
    @Override public boolean isOnline() { return online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Location getLocation() { return location; }

    /** Called by the stand-in server on join and quit. */
    public void setOnline(boolean online, Location location) {
        this.online = online;
        this.played_before = true;
        if (location != null) this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    /** A node granted to the player decides; else its plugin.yml default; an unknown node only for ops. */
    @Override
    public synchronized boolean hasPermission(String node) {
        Boolean value = granted.get(node);
        if (value != null) return value;
        Permission permission = Bukkit.getServer().getPluginManager().getPermission(node);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    public synchronized PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        granted.put(name, value);
        return new PermissionAttachment(plugin, this);
    }

    public boolean teleport(Location location, TeleportCause cause) {
        this.location = location;
        Bukkit.getServer().print(name + " was teleported to " + location);
        return true;
    }
}
