/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        COMMAND, PLUGIN
    }
}
