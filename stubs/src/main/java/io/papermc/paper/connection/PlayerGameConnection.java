/* Stand-in of Paper's PlayerGameConnection: the connection of a player in the world. */
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
