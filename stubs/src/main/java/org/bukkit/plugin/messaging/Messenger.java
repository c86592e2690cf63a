/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.plugin.messaging;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private static class Registration {
        final Plugin plugin;
        final String channel;
        final PluginMessageListener listener;

        Registration(Plugin plugin, String channel, PluginMessageListener listener) {
            this.plugin = plugin;
            this.channel = channel;
            this.listener = listener;
        }
    }

    private final List<Registration> incoming = new LinkedList<>();
    private final Set<String> outgoing = new HashSet<>();

    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(plugin.getName() + " " + channel);
    }

    public synchronized void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin == plugin);
    }

    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(entry -> entry.startsWith(plugin.getName() + " "));
    }

    /** Hands what a player's client sent on a channel to every listener of that channel. */
    public synchronized void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration registration : incoming) {
            if (registration.channel.equals(channel)) {
                registration.listener.onPluginMessageReceived(channel, source, message);
            }
        }
    }
}
