package com.hypixel.hytale.server.core.modules.projectile.config;

/**
 * Stand-in for the game server's source of the ballistic data an aim uses (e.g. an interaction
 * that launches a projectile).
 */
public interface BallisticDataProvider {
    BallisticData getBallisticData();
}
