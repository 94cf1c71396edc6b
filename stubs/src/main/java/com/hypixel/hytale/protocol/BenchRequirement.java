package com.hypixel.hytale.protocol;

import java.util.Arrays;

/**
 * Stand-in for the game server's bench a recipe needs.
 */
public class BenchRequirement {
    public BenchType type;
    public String id;
    public String[] categories;
    public int requiredTierLevel;

    @Override
    public String toString() {
        return type + " " + id + " tier " + requiredTierLevel + " " + Arrays.toString(categories);
    }
}
