/* Stand-in of Paper's org.bukkit.inventory.meta.ItemMeta: an item's display name. */
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    default boolean hasDisplayName() {
        return displayName() != null;
    }

    default Component displayName() {
        return null;
    }
}
