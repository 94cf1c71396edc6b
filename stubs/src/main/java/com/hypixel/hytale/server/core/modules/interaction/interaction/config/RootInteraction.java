package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's root interaction: the entry of a chain, listing the interaction
 * assets it runs in order under "Interactions".
 */
public class RootInteraction {
    private static final AssetStore<String, RootInteraction, IndexedLookupTableAssetMap<String, RootInteraction>> ASSET_STORE =
            new AssetStore<>(RootInteraction.class, new IndexedLookupTableAssetMap<>(), RootInteraction::decode, RootInteraction::getId);

    private final String id;
    private final List<String> interactionIds;

    private RootInteraction(String id, List<String> interactionIds) {
        this.id = id;
        this.interactionIds = interactionIds;
    }

    private static RootInteraction decode(String id, JsonObject json) {
        List<String> ids = new ArrayList<>();
        if (json.has("Interactions")) {
            for (JsonElement element : json.getAsJsonArray("Interactions")) {
                ids.add(element.getAsString());
            }
        }
        return new RootInteraction(id, List.copyOf(ids));
    }

    public static AssetStore<String, RootInteraction, IndexedLookupTableAssetMap<String, RootInteraction>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, RootInteraction> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public List<String> getInteractionIds() {
        return interactionIds;
    }
}
