/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
