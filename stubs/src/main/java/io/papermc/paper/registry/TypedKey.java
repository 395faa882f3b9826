/* Stand-in of Paper's TypedKey: a key of an entry in one registry. */
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

public interface TypedKey<T> extends Key {
    static <T> TypedKey<T> create(RegistryKey<T> registryKey, Key key) {
        return new Entry<>(registryKey, key);
    }

    /** Stand-in implementation: the registry and the entry's key. */
    record Entry<T>(RegistryKey<T> registryKey, Key key) implements TypedKey<T> {
        @Override
        public String namespace() {
            return key.namespace();
        }

        @Override
        public String value() {
            return key.value();
        }

        @Override
        public String asString() {
            return key.asString();
        }
    }
}
