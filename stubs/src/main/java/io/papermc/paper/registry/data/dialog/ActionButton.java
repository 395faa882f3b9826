/* Stand-in of Paper's ActionButton: a labelled dialog button and its action. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {
    Component label();

    int width();

    DialogAction action();

    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new Built(label, tooltip, width, action);
    }

    /** Stand-in implementation of a button. */
    record Built(Component label, Component tooltip, int width, DialogAction action) implements ActionButton {
    }
}
