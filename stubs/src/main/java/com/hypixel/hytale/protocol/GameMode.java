package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's game modes of a player.
 */
public enum GameMode {
    Adventure,
    Creative
}
