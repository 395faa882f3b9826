/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    /** The stand-in has no registries to bind, so the serialization context is the given ops. */
    interface Provider {
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}
