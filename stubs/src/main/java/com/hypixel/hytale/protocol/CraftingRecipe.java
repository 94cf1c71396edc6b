package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's recipe as sent to clients.
 */
public class CraftingRecipe {
    public final String id;
    public final String input;
    public final String output;

    public CraftingRecipe(String id, String input, String output) {
        this.id = id;
        this.input = input;
        this.output = output;
    }

    @Override
    public String toString() {
        return id;
    }
}
