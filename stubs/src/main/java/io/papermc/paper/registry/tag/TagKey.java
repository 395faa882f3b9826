/* Stand-in of Paper's TagKey: a tag of one registry. */
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.RegistryKey;

import net.kyori.adventure.key.Key;

public interface TagKey<T> {
    static <T> TagKey<T> create(RegistryKey<T> registryKey, Key key) {
        return new Named<>(registryKey, key);
    }

    /** Stand-in implementation: the registry and the tag's key. */
    record Named<T>(RegistryKey<T> registryKey, Key key) implements TagKey<T> {
    }
}
