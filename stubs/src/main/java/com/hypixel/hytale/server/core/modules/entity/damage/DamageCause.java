package com.hypixel.hytale.server.core.modules.entity.damage;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;

/**
 * Stand-in for the game server's damage cause asset; a cause may inherit from another.
 */
public class DamageCause {
    private static final AssetStore<String, DamageCause, IndexedLookupTableAssetMap<String, DamageCause>> ASSET_STORE =
            new AssetStore<>(DamageCause.class, new IndexedLookupTableAssetMap<>(), DamageCause::decode, DamageCause::getId);

    public static final DamageCause ENVIRONMENT = new DamageCause("Environment", null);

    static {
        // Only Environment is loaded here. Damage gets index -1 for any cause not loaded through
        // getAssetStore.
        ASSET_STORE.loadAssets("Server", List.of(ENVIRONMENT));
    }

    private final String id;
    private final String inherits;

    private DamageCause(String id, String inherits) {
        this.id = id;
        this.inherits = inherits;
    }

    private static DamageCause decode(String id, JsonObject json) {
        // Only the Inherits key is read in this stub.
        return new DamageCause(id, json.has("Inherits") ? json.get("Inherits").getAsString() : null);
    }

    public static AssetStore<String, DamageCause, IndexedLookupTableAssetMap<String, DamageCause>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, DamageCause> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public String getInherits() {
        return inherits;
    }
}
