/* Stand-in of Paper's org.bukkit.Material: a few common materials with their stack sizes. */
package org.bukkit;

public enum Material {
    AIR(0), STONE(64), COBBLESTONE(64), OAK_LOG(64), COAL(64), IRON_INGOT(64), GOLD_INGOT(64),
    DIAMOND(64), EMERALD(64), BREAD(64), APPLE(64), ENDER_PEARL(16), EGG(16), DIAMOND_SWORD(1),
    DIAMOND_PICKAXE(1), SHIELD(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
