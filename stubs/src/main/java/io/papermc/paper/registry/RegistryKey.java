/* Stand-in of Paper's RegistryKey: names a registry; only the dialog registry is held. */
package io.papermc.paper.registry;

import io.papermc.paper.dialog.Dialog;

public interface RegistryKey<T> {
    RegistryKey<Dialog> DIALOG = new Named<>("minecraft:dialog");

    /** Stand-in implementation: a registry known by its name. */
    record Named<T>(String name) implements RegistryKey<T> {
        @Override
        public String toString() {
            return name;
        }
    }
}
