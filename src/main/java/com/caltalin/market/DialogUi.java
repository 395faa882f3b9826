/*
 * Defines the contract a native-menu backend fulfils. Callers describe a form as body rows, inputs
 * and buttons and show it; each button's callback later receives the submitted values through
 * Response. Sessions are backend state, so the two clear methods drop one player's pending form or
 * every player's. submit carries a command-bridge submission back to the backend that issued the
 * form.
 */
package com.caltalin.market;

import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Version-specific native-menu transport over the version-neutral menu model. */
interface DialogUi {

    record Body(Component text, ItemStack item) {
    }

    /**
     * A toggle input is read back with getBoolean and any other input with getText, both under the
     * same key.
     */
    record Input(String key, String label, String initial, int maxLength, boolean toggle) {
    }

    interface Response {
        String getText(String key);

        Boolean getBoolean(String key);
    }

    record Button(Component label, int width, BiConsumer<Response, Player> callback) {
    }

    void show(Player player, Component title, List<Body> body, List<Input> inputs, List<Button> buttons);

    default void clear(Player player) {
    }

    default void clear() {
    }

    /** Route one native submission for implementations that share the back-compatible command bridge. */
    default void submit(Player player, String[] args) {
    }

    /** Checks without initializing the class, so classes for an unavailable Paper form API never load. */
    static boolean paperApiAvailable() {
        try {
            Class.forName("io.papermc.paper.dialog.Dialog", false,
                    DialogUi.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
