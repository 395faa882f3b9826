/*
 * Stand-in of Paper's org.bukkit.inventory.ItemStack: a material, an amount and an optional display
 * name. serializeAsBytes and deserializeBytes round-trip all three in the stand-in's own format.
 */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private final Component displayName;

    public ItemStack(Material type) {
        this(type, 1, null);
    }

    /** Stand-in constructor for a stack with a display name, or none when it is null. */
    public ItemStack(Material type, int amount, Component displayName) {
        this.type = type;
        this.amount = amount;
        this.displayName = displayName;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isSimilar(ItemStack other) {
        // Compares only type and display name, where Paper compares the rest of the item's meta
        // too.
        return other != null && other.type == type && Objects.equals(other.displayName, displayName);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount, displayName);
    }

    public boolean hasItemMeta() {
        return displayName != null;
    }

    public ItemMeta getItemMeta() {
        // Never null here, even for air, where Paper's getItemMeta returns null.
        return new ItemMeta() {
            @Override
            public Component displayName() {
                return displayName;
            }
        };
    }

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            // writeUTF throws for text over 65535 encoded bytes, so a very long name fails here.
            out.writeUTF(displayName == null ? "" : GsonComponentSerializer.gson().serialize(displayName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            Material type = Material.valueOf(in.readUTF());
            int amount = in.readInt();
            String name = in.readUTF();
            return new ItemStack(type, amount, name.isEmpty() ? null : GsonComponentSerializer.gson().deserialize(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
