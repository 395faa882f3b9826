/* Stand-in of Paper's org.bukkit.inventory.Inventory. */
package org.bukkit.inventory;

public interface Inventory {
    int firstEmpty();

    void setItem(int index, ItemStack item);
}
