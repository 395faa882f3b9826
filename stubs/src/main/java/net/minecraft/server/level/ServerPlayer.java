/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public final ServerCommonPacketListenerImpl connection;

    public ServerPlayer(ServerCommonPacketListenerImpl connection) {
        this.connection = connection;
    }
}
