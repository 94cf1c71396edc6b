package com.hypixel.hytale.math.vector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;

import org.joml.Vector3f;

/**
 * Stand-in for the game server's float vector helpers.
 */
public final class Vector3fUtil {
    /**
     * Reads {"X": .., "Y": .., "Z": ..} (a missing axis is 0) or [x, y, z].
     */
    public static final Codec<Vector3f> CODEC = Vector3fUtil::decode;

    private Vector3fUtil() {
    }

    private static Vector3f decode(JsonElement json) {
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        }
        JsonObject object = json.getAsJsonObject();
        return new Vector3f(axis(object, "X"), axis(object, "Y"), axis(object, "Z"));
    }

    private static float axis(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsFloat() : 0.0F;
    }
}
