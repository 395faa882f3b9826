/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
