/* Stand-in server: a Paper dialog as built by Dialog.create or in the dialog registry. */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

/**
 * Both dialog and its builder; base and type are null until set.
 */
public final class PaperDialog implements Dialog, DialogRegistryEntry.Builder {
    private DialogBase base;
    private DialogType type;

    @Override
    public PaperDialog base(DialogBase dialogBase) {
        base = dialogBase;
        return this;
    }

    @Override
    public PaperDialog type(DialogType dialogType) {
        type = dialogType;
        return this;
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }
}
