package com.pelmedex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.Plugin;

/**
 * Asks SpigotMC's update endpoint, off the main thread, for the newest version of a resource and
 * logs it when it differs from the plugin's own. The endpoint is the system property
 * "spigot.updater.url", with %d for the resource id.
 */
public class SpigotPluginUpdater implements Runnable {

    public static final String URL_PROPERTY = "spigot.updater.url";
    private static final String DEFAULT_URL = "https://api.spigotmc.org/legacy/update.php?resource=%d";

    private final Plugin plugin;
    private final int resource;

    public SpigotPluginUpdater(Plugin plugin, int resource) {
        this.plugin = plugin;
        this.resource = resource;
        plugin.getServer().getScheduler().scheduleAsyncDelayedTask(plugin, this);
    }

    /**
     * A failure is logged as a warning and changes nothing.
     */
    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(String.format(System.getProperty(URL_PROPERTY, DEFAULT_URL), resource)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String latest = reader.readLine();
                String current = plugin.getDescription().getVersion();
                if (latest != null && !latest.trim().equals(current)) {
                    plugin.getLogger().info("A new version is available: " + latest.trim() + " (running " + current + ")");
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not check for updates: " + e);
        }
    }
}
