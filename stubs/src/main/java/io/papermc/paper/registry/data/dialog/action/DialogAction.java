/* Stand-in of Paper's DialogAction: the custom click actions, by callback or by key. */
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(null, null, callback, options);
    }

    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        return new CustomClickAction(id, additions, null, null);
    }

    /** A click that the server handles: by its callback, or as a custom click event with its id. */
    record CustomClickAction(Key id, BinaryTagHolder additions, DialogActionCallback callback,
                             ClickCallback.Options options) implements DialogAction {
    }
}
