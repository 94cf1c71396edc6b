package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's update of one entity component that a viewer is sent.
 */
public abstract class ComponentUpdate {
}
