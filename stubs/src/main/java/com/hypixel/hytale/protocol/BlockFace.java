package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's face of a block that an interaction hit.
 */
public enum BlockFace {
    None,
    Up,
    Down,
    North,
    South,
    East,
    West
}
