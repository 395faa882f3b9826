/* Stand-in of Paper's PlayerCustomClickEvent: a custom click action sent by a player's client. */
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

public abstract class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection connection;

    protected PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection) {
        this.identifier = identifier;
        this.connection = connection;
    }

    public final Key getIdentifier() {
        return identifier;
    }

    public final PlayerCommonConnection getCommonConnection() {
        return connection;
    }

    public abstract DialogResponseView getDialogResponseView();
}
