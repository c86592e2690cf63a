/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's main class; it knows its jar's plugin.yml, data folder and server once constructed. */
public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private final Logger logger;
    private boolean enabled;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        loader = (PluginClassLoader) getClass().getClassLoader();
        logger = loader.server.createLogger(getName());
    }

    @Override public String getName() { return loader.description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return loader.description; }
    @Override public File getDataFolder() { return loader.data_folder; }
    @Override public Server getServer() { return loader.server; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }

    /** Enabling sets the flag before onEnable runs; disabling runs onDisable, then clears it. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            onDisable();
            this.enabled = false;
        }
    }

    /** A file of the plug-in's own jar, or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = loader.findResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file of the jar to the same path in the data folder. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
}
