package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

/**
 * Stand-in for the game server's raw asset: a key and the file that holds its JSON.
 */
public class RawAsset<K> {
    private final K key;
    private final Path path;

    public RawAsset(K key, Path path) {
        this.key = key;
        this.path = path;
    }

    public K getKey() {
        return key;
    }

    public Path getPath() {
        return path;
    }
}
