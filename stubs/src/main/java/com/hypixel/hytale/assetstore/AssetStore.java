package com.hypixel.hytale.assetstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.event.EventRegistry;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Stand-in for the game server's asset store: decodes assets of one type from JSON, puts them in
 * its map under a pack name and fires LoadedAssetsEvent for what was loaded.
 */
public class AssetStore<K, T, M extends AssetMap<K, T>> {
    private final Class<T> assetClass;
    private final M assetMap;
    private final BiFunction<K, JsonObject, T> decoder;
    private final Function<T, K> keyOf;

    public AssetStore(Class<T> assetClass, M assetMap, BiFunction<K, JsonObject, T> decoder, Function<T, K> keyOf) {
        this.assetClass = assetClass;
        this.assetMap = assetMap;
        this.decoder = decoder;
        this.keyOf = keyOf;
    }

    public M getAssetMap() {
        return assetMap;
    }

    public void loadAssets(String packKey, List<T> assets) {
        Map<K, T> loaded = new LinkedHashMap<>();
        for (T asset : assets) {
            loaded.put(keyOf.apply(asset), asset);
        }
        store(packKey, loaded);
    }

    public void loadBuffersWithKeys(String packKey, List<RawAsset<K>> rawAssets, AssetUpdateQuery query, boolean force) throws IOException {
        Map<K, T> loaded = new LinkedHashMap<>();
        for (RawAsset<K> rawAsset : rawAssets) {
            try (Reader reader = Files.newBufferedReader(rawAsset.getPath())) {
                loaded.put(rawAsset.getKey(), decode(rawAsset.getKey(), JsonParser.parseReader(reader).getAsJsonObject()));
            }
        }
        store(packKey, loaded);
    }

    /**
     * Decodes one asset from its JSON and loads it.
     */
    public void loadJson(String packKey, K key, JsonObject json) {
        store(packKey, Map.of(key, decode(key, json)));
    }

    public T decode(K key, JsonObject json) {
        return decoder.apply(key, json);
    }

    private void store(String packKey, Map<K, T> loaded) {
        synchronized (this) {
            for (Map.Entry<K, T> entry : loaded.entrySet()) {
                assetMap.put(entry.getKey(), entry.getValue());
            }
        }
        EventRegistry.dispatch(assetClass, new LoadedAssetsEvent<K, T, M>(Map.copyOf(loaded)));
    }
}
