/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String[] messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    String getName();

    boolean hasPermission(String name);
}
