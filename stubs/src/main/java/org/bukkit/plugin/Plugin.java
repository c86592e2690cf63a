/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    void onLoad();

    void onEnable();

    void onDisable();
}
