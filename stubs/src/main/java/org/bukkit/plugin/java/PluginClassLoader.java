/*
 * Stand-in of a Paper server's plug-in class loader: loads one plug-in from its jar or classes
 * folder, its own classes and resources first, and refuses the packages that the server being
 * imitated does not have (the dialog API on 1.21.6).
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class PluginClassLoader extends URLClassLoader {
    private final List<String> hidden;

    public PluginClassLoader(URL source, ClassLoader server, List<String> hiddenPackages) {
        super(new URL[] {source}, server);
        this.hidden = hiddenPackages;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (hidden.stream().anyMatch(name::startsWith)) throw new ClassNotFoundException(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    found = getParent().loadClass(name);
                }
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    /** Instantiates the main class and hands it the server, its data folder and lifecycle manager. */
    public JavaPlugin create(String main, Server server, String name, File dataFolder,
                             LifecycleEventManager<Plugin> lifecycle) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) loadClass(main).getDeclaredConstructor().newInstance();
        plugin.init(server, name, dataFolder, lifecycle);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
