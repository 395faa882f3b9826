/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package net.minecraft.network.protocol.common;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;

public record ClientboundShowDialogPacket(Holder<?> dialog) implements Packet<Object> {
}
