package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's kind of crafting bench.
 */
public enum BenchType {
    Crafting,
    Processing
}
