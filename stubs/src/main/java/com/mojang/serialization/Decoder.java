/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package com.mojang.serialization;

public interface Decoder<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
