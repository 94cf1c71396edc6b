package com.hypixel.hytale.server.core.modules.projectile.config;

/**
 * Stand-in for the game server's ballistic data of a projectile: its launch speed in blocks per
 * second.
 */
public interface BallisticData {
    double getMuzzleVelocity();
}
