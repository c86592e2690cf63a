/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.command;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/** The server's commands by label, held in the private field "commandMap" of the server. */
public class CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    /** Runs a typed line (a leading / is optional); false when no command holds its first word. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.execute(sender, words[0], args);
        return true;
    }
}
