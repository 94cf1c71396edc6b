package com.hypixel.hytale.server.core.modules.projectile.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.codec.validation.ValidatorCache;

/**
 * Stand-in for the game server's projectile config asset: the ballistic data of a projectile
 * ("MuzzleVelocity", default 30).
 */
public class ProjectileConfig implements BallisticData {
    private static final AssetStore<String, ProjectileConfig, DefaultAssetMap<String, ProjectileConfig>> ASSET_STORE =
            new AssetStore<>(ProjectileConfig.class, new DefaultAssetMap<>(), ProjectileConfig::decode, ProjectileConfig::getId);

    public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(key -> getAssetMap().getAsset(key) != null);

    private final String id;
    private final double muzzleVelocity;

    private ProjectileConfig(String id, double muzzleVelocity) {
        this.id = id;
        this.muzzleVelocity = muzzleVelocity;
    }

    private static ProjectileConfig decode(String id, JsonObject json) {
        return new ProjectileConfig(id, json.has("MuzzleVelocity") ? json.get("MuzzleVelocity").getAsDouble() : 30.0);
    }

    public static AssetStore<String, ProjectileConfig, DefaultAssetMap<String, ProjectileConfig>> getAssetStore() {
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, ProjectileConfig> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    @Override
    public double getMuzzleVelocity() {
        return muzzleVelocity;
    }
}
