/* Stand-in of Paper's org.bukkit.Server: only the members that ForgeMarket reaches. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    UnsafeValues getUnsafe();

    ServicesManager getServicesManager();

    PluginManager getPluginManager();
}
