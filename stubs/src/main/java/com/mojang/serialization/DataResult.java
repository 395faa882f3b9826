/* Stand-in of the Minecraft 1.21.6 server internal that LegacyDialogSender reaches by reflection: a value or an error. */
package com.mojang.serialization;

public record DataResult<R>(R value, String error) {
    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }
}
