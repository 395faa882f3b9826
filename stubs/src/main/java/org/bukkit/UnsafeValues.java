/* Stand-in of Paper's org.bukkit.UnsafeValues: the item-to-JSON member that the 1.21.6 menus use. */
package org.bukkit;

import com.google.gson.JsonObject;

import org.bukkit.inventory.ItemStack;

@Deprecated
public interface UnsafeValues {
    JsonObject serializeItemAsJson(ItemStack item);
}
