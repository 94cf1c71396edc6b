package com.hypixel.hytale.server.core.asset.type.weather.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;

/**
 * Stand-in for the game server's weather asset. The built-in "Empty" weather holds index 0, which
 * stands for no weather.
 */
public class Weather {
    private static final AssetStore<String, Weather, IndexedLookupTableAssetMap<String, Weather>> ASSET_STORE =
            new AssetStore<>(Weather.class, new IndexedLookupTableAssetMap<>(), Weather::decode, Weather::getId);

    public static final Weather EMPTY = new Weather("Empty");

    static {
        ASSET_STORE.loadAssets("Server", List.of(EMPTY));
    }

    private final String id;

    private Weather(String id) {
        this.id = id;
    }

    /**
     * The JSON is ignored in this stub, so a loaded weather holds only its id; the game server's
     * weather asset reads its settings from that JSON.
     */
    private static Weather decode(String id, JsonObject json) {
        return new Weather(id);
    }

    public static AssetStore<String, Weather, IndexedLookupTableAssetMap<String, Weather>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, Weather> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }
}
