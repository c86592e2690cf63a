/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.block;

import org.bukkit.Location;

public interface Block {
    Location getLocation();
}
