package com.hypixel.hytale.assetstore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game server's asset map: the loaded assets of one type, by key.
 */
public abstract class AssetMap<K, T> {
    protected final Map<K, T> assets = new LinkedHashMap<>();

    public synchronized T getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    protected synchronized void put(K key, T asset) {
        assets.put(key, asset);
    }
}
