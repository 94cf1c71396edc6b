package com.hypixel.hytale.protocol.packets.window;

/**
 * Stand-in for the game server's request to craft a recipe.
 */
public class CraftRecipeAction extends WindowAction {
    public String recipeId;
    public int quantity;

    public CraftRecipeAction(String recipeId, int quantity) {
        this.recipeId = recipeId;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "CraftRecipeAction " + recipeId + " x" + quantity;
    }
}
