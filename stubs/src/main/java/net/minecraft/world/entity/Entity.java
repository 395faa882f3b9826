/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package net.minecraft.world.entity;

import net.minecraft.core.HolderLookup;

public class Entity {
    public HolderLookup.Provider registryAccess() {
        return new HolderLookup.Provider() {
        };
    }
}
