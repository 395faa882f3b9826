/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection: the dialog codec. */
package net.minecraft.server.dialog;

import com.mojang.serialization.Decoder;

import net.minecraft.core.Holder;

import standin.Shown;

public interface Dialog {
    Decoder<Holder<Shown>> CODEC = Shown::decode;
}
