/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public class PluginManager {
    private static class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler annotation;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.annotation = method.getAnnotation(EventHandler.class);
        }
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }

    /** Called by the stand-in server for each plug-in it loads, with the permissions of its plugin.yml. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) addPermission(permission);
    }

    public synchronized Permission getPermission(String name) { return permissions.get(name); }
    /**
     * A node of the same name is replaced silently; Bukkit's plug-in manager throws
     * IllegalArgumentException for a permission that is already defined.
     */
    public synchronized void addPermission(Permission permission) { permissions.put(permission.getName(), permission); }
    public synchronized Set<Permission> getPermissions() { return new HashSet<>(permissions.values()); }

    /** Each public method marked @EventHandler with one parameter handles events of that type. */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are seen, and handlers with other parameter counts are skipped
        // silently. Bukkit also takes non-public declared methods and logs an error for a bad
        // handler signature.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    /** Calls every handler of the event's type, by priority. */
    public void callEvent(Object event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Handler handler : snapshot) {
            if (handler.method.getParameterTypes()[0].isInstance(event) && handler.plugin.isEnabled()) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin.getName());
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void unregisterListeners(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }
}
