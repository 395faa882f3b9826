/* Stand-in of Paper's ItemDialogBody: an item row, with its builder. */
package io.papermc.paper.registry.data.dialog.body;

import org.bukkit.inventory.ItemStack;

public record ItemDialogBody(ItemStack item, boolean showTooltip) implements DialogBody {
    /**
     * Unlike Paper's builder, no description, decorations, width or height setters.
     */
    public static final class Builder {
        private final ItemStack item;
        private boolean showTooltip = true;

        Builder(ItemStack item) {
            this.item = item;
        }

        public Builder showTooltip(boolean value) {
            showTooltip = value;
            return this;
        }

        public ItemDialogBody build() {
            return new ItemDialogBody(item, showTooltip);
        }
    }
}
