/* Stand-in of Paper's org.bukkit.Sound, an interface of sound constants since 1.21.3: the one ForgeMarket plays. */
package org.bukkit;

public interface Sound {
    Sound UI_BUTTON_CLICK = new Sound() {
        @Override
        public String toString() {
            return "minecraft:ui.button.click";
        }
    };
}
