package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

import java.util.List;

/**
 * Stand-in for the game server's block type asset. A block's id in a world is its index here;
 * "Empty" is index 0.
 */
public class BlockType {
    private static final AssetStore<String, BlockType, IndexedLookupTableAssetMap<String, BlockType>> ASSET_STORE =
            new AssetStore<>(BlockType.class, new IndexedLookupTableAssetMap<>(), BlockType::decode, BlockType::getId);

    static {
        ASSET_STORE.loadAssets("Server", List.of(new BlockType("Empty", false)));
    }

    private final String id;
    private final boolean solid;

    private BlockType(String id, boolean solid) {
        this.id = id;
        this.solid = solid;
    }

    private static BlockType decode(String id, JsonObject json) {
        return new BlockType(id, !json.has("Solid") || json.get("Solid").getAsBoolean());
    }

    public static AssetStore<String, BlockType, IndexedLookupTableAssetMap<String, BlockType>> getAssetStore() {
        return ASSET_STORE;
    }

    public static IndexedLookupTableAssetMap<String, BlockType> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public static boolean blocksLineOfSight(int blockId) {
        BlockType type = getAssetMap().getAsset(blockId);
        return type != null && type.solid;
    }
}
