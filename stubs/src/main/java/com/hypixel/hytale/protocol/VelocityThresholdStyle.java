package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's curve by which resistance moves between its limits.
 */
public enum VelocityThresholdStyle {
    Linear,
    Exp
}
