/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package net.minecraft.core;

public record Holder<T>(T value) {
}
