package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game server's entity effect asset: how long it lasts ("Duration" in seconds,
 * "Infinite"), whether it makes the entity invulnerable ("Invulnerable"), its damage resistance
 * by damage cause id ("DamageResistance") and how it is removed when no other way is asked for
 * ("RemovalBehavior", COMPLETE unless set).
 */
public class EntityEffect {
    private static final AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> ASSET_STORE =
            new AssetStore<>(EntityEffect.class, new IndexedLookupTableAssetMap<>(), EntityEffect::decode, EntityEffect::getId);

    private final String id;
    private final float duration;
    private final boolean infinite;
    private final boolean invulnerable;
    private final Map<String, Float> damageResistanceValues;
    private final RemovalBehavior removalBehavior;

    private EntityEffect(String id, float duration, boolean infinite, boolean invulnerable, Map<String, Float> damageResistanceValues,
                         RemovalBehavior removalBehavior) {
        this.id = id;
        this.duration = duration;
        this.infinite = infinite;
        this.invulnerable = invulnerable;
        this.damageResistanceValues = damageResistanceValues;
        this.removalBehavior = removalBehavior;
    }

    private static EntityEffect decode(String id, JsonObject json) {
        Map<String, Float> resistances = new LinkedHashMap<>();
        if (json.has("DamageResistance") && json.get("DamageResistance").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("DamageResistance").entrySet()) {
                resistances.put(entry.getKey(), entry.getValue().getAsFloat());
            }
        }
        return new EntityEffect(id,
                json.has("Duration") ? json.get("Duration").getAsFloat() : 0.0F,
                json.has("Infinite") && json.get("Infinite").getAsBoolean(),
                json.has("Invulnerable") && json.get("Invulnerable").getAsBoolean(),
                Map.copyOf(resistances),
                json.has("RemovalBehavior") ? RemovalBehavior.valueOf(json.get("RemovalBehavior").getAsString()) : RemovalBehavior.COMPLETE);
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

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public Map<String, Float> getDamageResistanceValues() {
        return damageResistanceValues;
    }

    public RemovalBehavior getRemovalBehavior() {
        return removalBehavior;
    }
}
