/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set by the stand-in server when it starts; a later server replaces an earlier one. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }
}
