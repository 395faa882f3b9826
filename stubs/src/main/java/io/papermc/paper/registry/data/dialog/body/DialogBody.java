/* Stand-in of Paper's DialogBody: text and item rows. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

public interface DialogBody {
    /**
     * Any width passes in this stub, while Paper's plainMessage rejects a width outside 1 to 1024.
     */
    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }

    static ItemDialogBody.Builder item(ItemStack item) {
        return new ItemDialogBody.Builder(item);
    }
}
