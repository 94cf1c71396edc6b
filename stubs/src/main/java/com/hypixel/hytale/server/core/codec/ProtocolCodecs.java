package com.hypixel.hytale.server.core.codec;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.protocol.Direction;

/**
 * Stand-in for the game server's codecs of protocol types.
 */
public final class ProtocolCodecs {
    /**
     * Reads {"Yaw": .., "Pitch": .., "Roll": ..}; a missing angle is 0.
     */
    public static final Codec<Direction> DIRECTION = json -> {
        JsonObject object = json.getAsJsonObject();
        return new Direction(angle(object, "Yaw"), angle(object, "Pitch"), angle(object, "Roll"));
    };

    private ProtocolCodecs() {
    }

    private static float angle(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsFloat() : 0.0F;
    }
}
