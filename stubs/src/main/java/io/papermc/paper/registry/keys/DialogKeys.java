/* Stand-in of Paper's DialogKeys. */
package io.papermc.paper.registry.keys;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;

import net.kyori.adventure.key.Key;

public final class DialogKeys {
    private DialogKeys() {
    }

    public static TypedKey<Dialog> create(Key key) {
        return TypedKey.create(RegistryKey.DIALOG, key);
    }
}
