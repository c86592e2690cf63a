package com.pelmedex.utils.command;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;

/**
 * Puts commands straight into the server's command map, so a command takes over a label that
 * another command holds.
 */
public class CommandRegister {

    /** Every command registered and not unregistered, in order, for the late registration. */
    private static final List<BaseCommand<?>> registered = new ArrayList<BaseCommand<?>>();

    /**
     * Registers the command under its name and aliases, each also as "plugin:label".
     */
    public static synchronized void register(BaseCommand<?> command) {
        Map<String, Command> known_commands = getKnownCommands(command.getPlugin().getServer());
        List<String> labels = new ArrayList<String>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            known_commands.put(label.toLowerCase(), command);
            known_commands.put(command.getPlugin().getName().toLowerCase() + ":" + label.toLowerCase(), command);
        }
        if (!registered.contains(command)) {
            registered.add(command);
        }
    }

    /**
     * Takes every label of the command out again; a command that was never registered changes
     * nothing.
     */
    public static synchronized void unregister(BaseCommand<?> command) {
        if (command == null || !registered.remove(command)) {
            return;
        }
        getKnownCommands(command.getPlugin().getServer()).values().removeIf(value -> value == command);
    }

    /**
     * Once start-up is over, the plugin registers again every command registered so far, so
     * commands registered while loading keep their labels over ones registered later.
     */
    public static void delegateLateRegistration(Plugin plugin) {
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            @Override
            public void run() {
                synchronized (CommandRegister.class) {
                    for (BaseCommand<?> command : new ArrayList<BaseCommand<?>>(registered)) {
                        register(command);
                    }
                }
            }
        });
    }

    /**
     * The Bukkit API has no getter for the command map, so the server's "commandMap" field and the
     * map's "knownCommands" field are read by reflection.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Command> getKnownCommands(Server server) {
        try {
            Field map_field = server.getClass().getDeclaredField("commandMap");
            map_field.setAccessible(true);
            Object command_map = map_field.get(server);
            for (Class<?> clazz = command_map.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Field known_field = clazz.getDeclaredField("knownCommands");
                    known_field.setAccessible(true);
                    return (Map<String, Command>) known_field.get(command_map);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException("knownCommands");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach the server's command map", e);
        }
    }
}
