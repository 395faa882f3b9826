/* Stand-in of Paper's org.bukkit.plugin.PluginManager. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    Plugin getPlugin(String name);
}
