package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's reason an entity is removed.
 */
public enum RemoveReason {
    REMOVE,
    UNLOAD
}
