package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/**
 * Stand-in for the game server's entity effect asset: how long it lasts.
 */
public class EntityEffect {
    private static final AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> ASSET_STORE =
            new AssetStore<>(EntityEffect.class, new IndexedLookupTableAssetMap<>(), EntityEffect::decode, EntityEffect::getId);

    private final String id;
    private final float duration;
    private final boolean infinite;

    private EntityEffect(String id, float duration, boolean infinite) {
        this.id = id;
        this.duration = duration;
        this.infinite = infinite;
    }

    private static EntityEffect decode(String id, JsonObject json) {
        return new EntityEffect(id, json.has("Duration") ? json.get("Duration").getAsFloat() : 0.0F,
                json.has("Infinite") && json.get("Infinite").getAsBoolean());
    }

    public static AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, EntityEffect> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public float getDuration() {
        return duration;
    }

    public boolean isInfinite() {
        return infinite;
    }
}
