/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
