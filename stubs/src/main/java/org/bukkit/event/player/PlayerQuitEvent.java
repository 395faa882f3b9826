/* Stand-in of Paper's org.bukkit.event.player.PlayerQuitEvent: fired when a player leaves. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
