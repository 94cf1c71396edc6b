package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;

/**
 * Stand-in for the game server's sound event asset: a sound a client plays. The built-in "Empty"
 * sound event holds index 0, which stands for no sound.
 */
public class SoundEvent {
    private static final AssetStore<String, SoundEvent, IndexedLookupTableAssetMap<String, SoundEvent>> ASSET_STORE =
            new AssetStore<>(SoundEvent.class, new IndexedLookupTableAssetMap<>(), SoundEvent::decode, SoundEvent::getId);

    public static final SoundEvent EMPTY = new SoundEvent("Empty");

    static {
        ASSET_STORE.loadAssets("Server", List.of(EMPTY));
    }

    private final String id;

    private SoundEvent(String id) {
        this.id = id;
    }

    private static SoundEvent decode(String id, JsonObject json) {
        return new SoundEvent(id);
    }

    public static AssetStore<String, SoundEvent, IndexedLookupTableAssetMap<String, SoundEvent>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, SoundEvent> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }
}
