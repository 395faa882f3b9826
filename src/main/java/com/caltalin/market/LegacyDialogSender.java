/*
 * Sends a dialog described as JSON to one player through server internals reached by reflection.
 * The constructor looks up every class, field, method and constructor once. If any is absent it
 * fails with IllegalStateException, so the caller can avoid this path. show() decodes the JSON
 * with the dialog codec against the player's registries and sends the result as a show-dialog
 * packet on that player's connection.
 */
package com.caltalin.market;

import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/** Reaches the 1.21.6 server classes through reflection so other versions never load them. */
final class LegacyDialogSender {
    private final Object codec;
    private final Object jsonOps;
    private final Method getHandle;
    private final Method registryAccess;
    private final Method serializationContext;
    private final Method parse;
    private final Method getOrThrow;
    private final Method send;
    private final Field connection;
    private final Constructor<?> packet;

    LegacyDialogSender() {
        try {
            Class<?> dynamicOps = Class.forName("com.mojang.serialization.DynamicOps");
            // Static fields are read with a null receiver; the codec and JSON ops are shared by
            // every send.
            codec = Class.forName("net.minecraft.server.dialog.Dialog").getField("CODEC").get(null);
            jsonOps = Class.forName("com.mojang.serialization.JsonOps").getField("INSTANCE").get(null);
            getHandle = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer").getMethod("getHandle");
            registryAccess = Class.forName("net.minecraft.world.entity.Entity").getMethod("registryAccess");
            serializationContext = Class.forName("net.minecraft.core.HolderLookup$Provider")
                    .getMethod("createSerializationContext", dynamicOps);
            parse = Class.forName("com.mojang.serialization.Decoder").getMethod("parse", dynamicOps, Object.class);
            getOrThrow = Class.forName("com.mojang.serialization.DataResult").getMethod("getOrThrow");
            connection = Class.forName("net.minecraft.server.level.ServerPlayer").getField("connection");
            packet = Class.forName("net.minecraft.network.protocol.common.ClientboundShowDialogPacket")
                    .getConstructor(Class.forName("net.minecraft.core.Holder"));
            send = Class.forName("net.minecraft.server.network.ServerCommonPacketListenerImpl")
                    .getMethod("send", Class.forName("net.minecraft.network.protocol.Packet"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("This server does not expose the qualified "
                    + "Minecraft 1.21.6 native-dialog bridge.", e);
        }
    }

    void show(Player player, JsonObject dialog) {
        try {
            Object handle = getHandle.invoke(player);
            // The serialization context is built on each call from the player's own registry
            // access, so registry references inside the JSON resolve against that player's server.
            Object ops = serializationContext.invoke(registryAccess.invoke(handle), jsonOps);
            // getOrThrow fails on JSON the codec rejects. That failure arrives wrapped as a
            // ReflectiveOperationException and is rethrown as IllegalStateException.
            Object holder = getOrThrow.invoke(parse.invoke(codec, ops, dialog));
            send.invoke(connection.get(handle), packet.newInstance(holder));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot send the Minecraft 1.21.6 native dialog.", e);
        }
    }
}
