package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's reason an entity is added.
 */
public enum AddReason {
    SPAWN,
    LOAD
}
