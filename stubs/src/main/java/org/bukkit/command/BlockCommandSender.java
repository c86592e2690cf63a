/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
