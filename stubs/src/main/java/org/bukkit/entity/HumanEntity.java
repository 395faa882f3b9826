/* Stand-in of Paper's org.bukkit.entity.HumanEntity. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();

    GameMode getGameMode();

    /**
     * Empty here; Paper closes the open inventory.
     */
    default void closeInventory() {
    }
}
