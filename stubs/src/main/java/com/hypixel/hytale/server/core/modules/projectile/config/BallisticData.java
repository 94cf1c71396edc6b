package com.hypixel.hytale.server.core.modules.projectile.config;

/**
 * Stand-in for the game server's ballistic data of a projectile: its launch speed in blocks per
 * second and the gravity that pulls it down, in blocks per second squared.
 */
public interface BallisticData {
    double getMuzzleVelocity();

    double getGravity();
}
