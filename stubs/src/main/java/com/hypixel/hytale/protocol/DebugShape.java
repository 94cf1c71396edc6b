package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's shapes of debug drawings.
 */
public enum DebugShape {
    Sphere,
    Cylinder,
    Cone,
    Cube,
    Frustum
}
