package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

/**
 * Stand-in for the game server's item asset. An item whose JSON holds a "Recipe" also loads that
 * recipe as the CraftingRecipe "ItemId_Recipe_Generated_0", crafting one of the item.
 */
public class Item {
    private static final AssetStore<String, Item, DefaultAssetMap<String, Item>> ASSET_STORE =
            new AssetStore<>(Item.class, new DefaultAssetMap<>(), Item::decode, Item::getId);

    private final String id;
    private final JsonObject json;

    private Item(String id, JsonObject json) {
        this.id = id;
        this.json = json;
    }

    private static Item decode(String id, JsonObject json) {
        if (json.has("Recipe") && json.get("Recipe").isJsonObject()) {
            JsonObject recipe = json.getAsJsonObject("Recipe").deepCopy();
            if (!recipe.has("PrimaryOutput")) {
                JsonObject output = new JsonObject();
                output.addProperty("ItemId", id);
                output.addProperty("Quantity", recipe.has("OutputQuantity") ? recipe.get("OutputQuantity").getAsInt() : 1);
                recipe.add("PrimaryOutput", output);
            }
            CraftingRecipe.getAssetStore().loadJson("Item:" + id, id + "_Recipe_Generated_0", recipe);
        }
        return new Item(id, json);
    }

    public static AssetStore<String, Item, DefaultAssetMap<String, Item>> getAssetStore() {
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, Item> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }

    public int getMaxStack() {
        return json.has("MaxStack") ? json.get("MaxStack").getAsInt() : 100;
    }

    public double getMaxDurability() {
        return json.has("MaxDurability") ? json.get("MaxDurability").getAsDouble() : 0.0;
    }

    /**
     * What the item adds to the stat's maximum while held: the sum of the Amounts under
     * Weapon.StatModifiers.STAT.
     */
    public double getStatModifier(String statId) {
        JsonObject weapon = json.has("Weapon") && json.get("Weapon").isJsonObject() ? json.getAsJsonObject("Weapon") : null;
        JsonObject modifiers = weapon != null && weapon.has("StatModifiers") ? weapon.getAsJsonObject("StatModifiers") : null;
        if (modifiers == null || !modifiers.has(statId) || !modifiers.get(statId).isJsonArray()) {
            return 0.0;
        }
        double total = 0.0;
        JsonArray entries = modifiers.getAsJsonArray(statId);
        for (JsonElement entry : entries) {
            if (entry.isJsonObject() && entry.getAsJsonObject().has("Amount")) {
                total += entry.getAsJsonObject().get("Amount").getAsDouble();
            }
        }
        return total;
    }
}
