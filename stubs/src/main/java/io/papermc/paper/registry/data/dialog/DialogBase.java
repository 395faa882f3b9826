/* Stand-in of Paper's DialogBase: a dialog's title, body and inputs, with the builder ForgeMarket uses. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogBase {
    Component title();

    List<? extends DialogBody> body();

    List<? extends DialogInput> inputs();

    DialogAfterAction afterAction();

    static Builder builder(Component title) {
        return new Builder(title);
    }

    enum DialogAfterAction {
        CLOSE, NONE, WAIT_FOR_RESPONSE
    }

    /** Stand-in implementation of the built base. */
    record Built(Component title, boolean canCloseWithEscape, boolean pause,
                 DialogAfterAction afterAction, List<? extends DialogBody> body,
                 List<? extends DialogInput> inputs) implements DialogBase {
    }

    /**
     * Unlike Paper's builder, this one has no externalTitle setter, and this DialogBase interface
     * declares no getters for the escape and pause flags.
     */
    final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean value) {
            canCloseWithEscape = value;
            return this;
        }

        public Builder pause(boolean value) {
            pause = value;
            return this;
        }

        public Builder afterAction(DialogAfterAction value) {
            afterAction = value;
            return this;
        }

        public Builder body(List<? extends DialogBody> value) {
            body = List.copyOf(value);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> value) {
            inputs = List.copyOf(value);
            return this;
        }

        public DialogBase build() {
            return new Built(title, canCloseWithEscape, pause, afterAction, body, inputs);
        }
    }
}
