/* Stand-in of Paper's Dialog: built from a base and a type, shown to a player as an Adventure DialogLike. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

import standin.PaperDialog;

public interface Dialog extends DialogLike {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        PaperDialog dialog = new PaperDialog();
        value.accept(() -> dialog);
        return dialog;
    }
}
