/* Stand-in of Paper's DialogTagKeys: the pause-screen and Quick Actions dialog tags. */
package io.papermc.paper.registry.keys.tags;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;

import net.kyori.adventure.key.Key;

public final class DialogTagKeys {
    public static final TagKey<Dialog> PAUSE_SCREEN_ADDITIONS = create(Key.key("minecraft", "pause_screen_additions"));
    public static final TagKey<Dialog> QUICK_ACTIONS = create(Key.key("minecraft", "quick_actions"));

    private DialogTagKeys() {
    }

    public static TagKey<Dialog> create(Key key) {
        return TagKey.create(RegistryKey.DIALOG, key);
    }
}
