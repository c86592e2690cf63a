/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * One plug-in jar's class loader. Classes of the jar, then of the jars it depends on, come before
 * the server's, so each plug-in has its own copy even where the server's class path holds one too.
 */
public class PluginClassLoader extends URLClassLoader {
    final PluginDescriptionFile description;
    final Server server;
    final File data_folder;
    private final List<PluginClassLoader> dependencies;

    public PluginClassLoader(File jar, PluginDescriptionFile description, Server server, File data_folder,
                             List<PluginClassLoader> dependencies, ClassLoader parent) throws MalformedURLException {
        super(new URL[] { jar.toURI().toURL() }, parent);
        this.description = description;
        this.server = server;
        this.data_folder = data_folder;
        this.dependencies = dependencies;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> found = findOwnClass(name);
        return found != null ? found : super.loadClass(name, resolve);
    }

    private Class<?> findOwnClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException e) {
                    for (PluginClassLoader dependency : dependencies) {
                        found = dependency.findOwnClass(name);
                        if (found != null) break;
                    }
                }
            }
            return found;
        }
    }
}
