package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/**
 * Stand-in for the game server's stat type asset: a stat's start value and its bounds.
 */
public class EntityStatType {
    private static final AssetStore<String, EntityStatType, IndexedLookupTableAssetMap<String, EntityStatType>> ASSET_STORE =
            new AssetStore<>(EntityStatType.class, new IndexedLookupTableAssetMap<>(), EntityStatType::decode, EntityStatType::getId);

    private final String id;
    private final float initialValue;
    private final float min;
    private final float max;

    public EntityStatType(String id, float initialValue, float min, float max) {
        this.id = id;
        this.initialValue = initialValue;
        this.min = min;
        this.max = max;
    }

    private static EntityStatType decode(String id, JsonObject json) {
        float min = json.has("Min") ? json.get("Min").getAsFloat() : 0.0F;
        float max = json.has("Max") ? json.get("Max").getAsFloat() : 100.0F;
        return new EntityStatType(id, json.has("InitialValue") ? json.get("InitialValue").getAsFloat() : min, min, max);
    }

    public static AssetStore<String, EntityStatType, IndexedLookupTableAssetMap<String, EntityStatType>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, EntityStatType> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
