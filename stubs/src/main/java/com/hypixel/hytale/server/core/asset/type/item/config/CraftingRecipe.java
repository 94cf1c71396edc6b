package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.Arrays;

/**
 * Stand-in for the game server's crafting recipe asset: inputs, outputs and the bench it needs.
 */
public class CraftingRecipe {
    private static final AssetStore<String, CraftingRecipe, DefaultAssetMap<String, CraftingRecipe>> ASSET_STORE =
            new AssetStore<>(CraftingRecipe.class, new DefaultAssetMap<>(), CraftingRecipe::decode, CraftingRecipe::getId);

    private String id;
    private final MaterialQuantity[] input;
    private final MaterialQuantity primaryOutput;
    private final MaterialQuantity[] outputs;
    private final int outputQuantity;
    private final BenchRequirement[] benchRequirement;
    private final float timeSeconds;
    private final boolean knowledgeRequired;
    private final int requiredMemoriesLevel;

    public CraftingRecipe(MaterialQuantity[] input, MaterialQuantity primaryOutput, MaterialQuantity[] outputs, int outputQuantity,
                          BenchRequirement[] benchRequirement, float timeSeconds, boolean knowledgeRequired, int requiredMemoriesLevel) {
        this.input = input;
        this.primaryOutput = primaryOutput;
        this.outputs = outputs;
        this.outputQuantity = outputQuantity;
        this.benchRequirement = benchRequirement;
        this.timeSeconds = timeSeconds;
        this.knowledgeRequired = knowledgeRequired;
        this.requiredMemoriesLevel = requiredMemoriesLevel;
    }

    private static CraftingRecipe decode(String id, JsonObject json) {
        MaterialQuantity[] input = materials(json.getAsJsonArray("Input"));
        BenchRequirement[] benches = new BenchRequirement[0];
        if (json.has("BenchRequirement")) {
            JsonArray array = json.getAsJsonArray("BenchRequirement");
            benches = new BenchRequirement[array.size()];
            for (int i = 0; i < array.size(); i++) {
                JsonObject bench = array.get(i).getAsJsonObject();
                benches[i] = new BenchRequirement();
                benches[i].type = BenchType.valueOf(bench.has("Type") ? bench.get("Type").getAsString() : "Crafting");
                benches[i].id = bench.has("Id") ? bench.get("Id").getAsString() : null;
                benches[i].requiredTierLevel = bench.has("RequiredTierLevel") ? bench.get("RequiredTierLevel").getAsInt() : 0;
                benches[i].categories = bench.has("Categories") ? strings(bench.getAsJsonArray("Categories")) : new String[0];
            }
        }
        CraftingRecipe recipe = new CraftingRecipe(
                input,
                material(json.getAsJsonObject("PrimaryOutput")),
                materials(json.getAsJsonArray("Output")),
                1,
                benches,
                json.has("TimeSeconds") ? json.get("TimeSeconds").getAsFloat() : 0.0F,
                json.has("KnowledgeRequired") && json.get("KnowledgeRequired").getAsBoolean(),
                json.has("RequiredMemoriesLevel") ? json.get("RequiredMemoriesLevel").getAsInt() : 0);
        recipe.id = id;
        return recipe;
    }

    private static String[] strings(JsonArray array) {
        String[] values = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            values[i] = array.get(i).getAsString();
        }
        return values;
    }

    private static MaterialQuantity[] materials(JsonArray array) {
        if (array == null) {
            return new MaterialQuantity[0];
        }
        MaterialQuantity[] materials = new MaterialQuantity[array.size()];
        for (int i = 0; i < array.size(); i++) {
            materials[i] = material(array.get(i).getAsJsonObject());
        }
        return materials;
    }

    private static MaterialQuantity material(JsonObject json) {
        if (json == null) {
            return null;
        }
        JsonElement quantity = json.get("Quantity");
        return new MaterialQuantity(json.has("ItemId") ? json.get("ItemId").getAsString() : null, null, null,
                quantity == null ? 1 : quantity.getAsInt(), null);
    }

    public static AssetStore<String, CraftingRecipe, DefaultAssetMap<String, CraftingRecipe>> getAssetStore() {
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, CraftingRecipe> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public MaterialQuantity[] getInput() {
        return input;
    }

    public MaterialQuantity getPrimaryOutput() {
        return primaryOutput;
    }

    public MaterialQuantity[] getOutputs() {
        return outputs;
    }

    public BenchRequirement[] getBenchRequirement() {
        return benchRequirement;
    }

    public float getTimeSeconds() {
        return timeSeconds;
    }

    public boolean isKnowledgeRequired() {
        return knowledgeRequired;
    }

    public int getRequiredMemoriesLevel() {
        return requiredMemoriesLevel;
    }

    public com.hypixel.hytale.protocol.CraftingRecipe toPacket(String id) {
        return new com.hypixel.hytale.protocol.CraftingRecipe(id, Arrays.toString(input), String.valueOf(primaryOutput));
    }

    @Override
    public String toString() {
        return id + ": " + Arrays.toString(input) + " -> " + primaryOutput + " at " + Arrays.toString(benchRequirement)
                + " in " + timeSeconds + " s";
    }
}
