package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

/**
 * Stand-in for the game server's ways an active entity effect is removed: COMPLETE ends it at
 * once, DURATION ends what is left of its duration (an infinite effect stays), INFINITE takes away
 * its being infinite (it then runs out its duration).
 */
public enum RemovalBehavior {
    COMPLETE,
    DURATION,
    INFINITE
}
