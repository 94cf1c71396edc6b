package com.hypixel.hytale.assetstore.event;

import com.hypixel.hytale.assetstore.AssetMap;

import java.util.Map;

/**
 * Stand-in for the game server's event fired after assets of one type are loaded, keyed by the
 * asset class.
 */
public class LoadedAssetsEvent<K, T, M extends AssetMap<K, T>> {
    private final Map<K, T> loadedAssets;

    public LoadedAssetsEvent(Map<K, T> loadedAssets) {
        this.loadedAssets = loadedAssets;
    }

    public Map<K, T> getLoadedAssets() {
        return loadedAssets;
    }
}
