/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection: one player's connection. */
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class ServerCommonPacketListenerImpl {
    private final Consumer<Packet<?>> client;

    public ServerCommonPacketListenerImpl(Consumer<Packet<?>> client) {
        this.client = client;
    }

    public void send(Packet<?> packet) {
        client.accept(packet);
    }
}
