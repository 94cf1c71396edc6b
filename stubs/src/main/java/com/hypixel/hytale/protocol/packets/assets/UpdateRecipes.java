package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.CraftingRecipe;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.UpdateType;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the game server's packet that adds or removes recipes in a client's list.
 */
public class UpdateRecipes implements Packet {
    public final UpdateType type;
    public final Map<String, CraftingRecipe> recipes;
    public final String[] removedRecipes;

    public UpdateRecipes(UpdateType type, Map<String, CraftingRecipe> recipes, String[] removedRecipes) {
        this.type = type;
        this.recipes = recipes;
        this.removedRecipes = removedRecipes;
    }

    @Override
    public String toString() {
        return "UpdateRecipes " + type + " " + (type == UpdateType.Remove ? Arrays.toString(removedRecipes) : recipes.keySet());
    }
}
