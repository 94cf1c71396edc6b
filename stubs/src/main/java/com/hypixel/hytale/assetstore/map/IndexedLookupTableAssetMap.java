package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's indexed asset map: each key keeps the index it was first loaded
 * at, so a reload replaces the asset but not its index.
 */
public class IndexedLookupTableAssetMap<K, T> extends AssetMap<K, T> {
    private final Map<K, Integer> indexes = new HashMap<>();
    private final List<K> keys = new ArrayList<>();

    @Override
    protected synchronized void put(K key, T asset) {
        if (!indexes.containsKey(key)) {
            indexes.put(key, keys.size());
            keys.add(key);
        }
        super.put(key, asset);
    }

    public synchronized int getIndex(K key) {
        return getIndexOrDefault(key, Integer.MIN_VALUE);
    }

    public synchronized int getIndexOrDefault(K key, int defaultValue) {
        Integer index = key == null ? null : indexes.get(key);
        return index == null ? defaultValue : index;
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < keys.size() ? getAsset(keys.get(index)) : null;
    }

    public synchronized int getNextIndex() {
        return keys.size();
    }
}
