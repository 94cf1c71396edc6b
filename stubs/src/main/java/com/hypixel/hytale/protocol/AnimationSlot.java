package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's animation slots of an entity.
 */
public enum AnimationSlot {
    Movement,
    Status,
    Action,
    Face,
    Emote
}
