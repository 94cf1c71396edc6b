package com.hypixel.hytale.assetstore.event;

import com.hypixel.hytale.assetstore.AssetMap;

import java.util.Map;

/**
 * Stand-in for the game server's event fired after assets of one type are loaded, keyed by the
 * asset class.
 */
public class LoadedAssetsEvent<K, T, M extends AssetMap<K, T>> {
    private final Class<T> assetClass;
    private final M assetMap;
    private final Map<K, T> loadedAssets;

    public LoadedAssetsEvent(Class<T> assetClass, M assetMap, Map<K, T> loadedAssets) {
        this.assetClass = assetClass;
        this.assetMap = assetMap;
        this.loadedAssets = loadedAssets;
    }

    public M getAssetMap() {
        return assetMap;
    }

    public Map<K, T> getLoadedAssets() {
        return loadedAssets;
    }
}
