package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's kind of asset update sent to clients.
 */
public enum UpdateType {
    AddOrUpdate,
    Remove
}
