/* Stand-in of Paper's RegistryEvents: the dialog registry's events. */
package io.papermc.paper.registry.event;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

import standin.EventType;

public final class RegistryEvents {
    public static final RegistryEventProvider<Dialog, DialogRegistryEntry.Builder> DIALOG =
            () -> new EventType<>("compose/minecraft:dialog");

    private RegistryEvents() {
    }
}
