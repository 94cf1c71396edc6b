package com.hypixel.hytale.server.core.asset.type.particle.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

/**
 * Stand-in for the game server's particle system asset; only its id matters here.
 */
public class ParticleSystem {
    /**
     * The JSON is ignored in this stub, which keeps only the id; the game server's particle system
     * asset reads its settings from that JSON.
     */
    private static final AssetStore<String, ParticleSystem, DefaultAssetMap<String, ParticleSystem>> ASSET_STORE =
            new AssetStore<>(ParticleSystem.class, new DefaultAssetMap<>(), (id, json) -> new ParticleSystem(id), ParticleSystem::getId);

    private final String id;

    private ParticleSystem(String id) {
        this.id = id;
    }

    public static AssetStore<String, ParticleSystem, DefaultAssetMap<String, ParticleSystem>> getAssetStore() {
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, ParticleSystem> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }
}
