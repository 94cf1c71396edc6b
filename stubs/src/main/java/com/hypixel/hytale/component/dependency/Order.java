package com.hypixel.hytale.component.dependency;

/**
 * Stand-in for the game server's system order: before or after another system.
 */
public enum Order {
    BEFORE,
    AFTER
}
