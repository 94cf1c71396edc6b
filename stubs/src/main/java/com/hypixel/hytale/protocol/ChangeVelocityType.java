package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's way a velocity change applies: added to the velocity or
 * replacing it.
 */
public enum ChangeVelocityType {
    Add,
    Set
}
