package com.hypixel.hytale.codec.lookup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's codec map: picks the codec registered for the JSON's "Type".
 */
public class CodecMapCodec<T> implements Codec<T> {
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();

    public <C extends T> CodecMapCodec<T> register(String id, Class<C> type, Codec<C> codec) {
        codecs.put(id, codec);
        return this;
    }

    public boolean has(String id) {
        return codecs.containsKey(id);
    }

    /**
     * Null when the JSON names no registered type.
     */
    @Override
    public T decode(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        Codec<? extends T> codec = object.has("Type") ? codecs.get(object.get("Type").getAsString()) : null;
        return codec == null ? null : codec.decode(object);
    }
}
