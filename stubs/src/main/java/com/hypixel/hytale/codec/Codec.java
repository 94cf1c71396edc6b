package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;

/**
 * Stand-in for the game server's codec: reads a value from its JSON form.
 */
public interface Codec<T> {
    Codec<String> STRING = JsonElement::getAsString;
    Codec<Boolean> BOOLEAN = JsonElement::getAsBoolean;
    Codec<Integer> INTEGER = JsonElement::getAsInt;
    Codec<Float> FLOAT = JsonElement::getAsFloat;

    T decode(JsonElement json);
}
