package com.hypixel.hytale.codec;

/**
 * Stand-in for the game server's keyed codec: a codec bound to the JSON key it reads.
 */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }
}
