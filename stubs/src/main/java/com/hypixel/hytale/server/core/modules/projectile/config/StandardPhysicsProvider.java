package com.hypixel.hytale.server.core.modules.projectile.config;

import java.util.UUID;

/**
 * Stand-in for the game server's physics of a projectile: who fired it.
 */
public class StandardPhysicsProvider {
    private final UUID creatorUuid;

    public StandardPhysicsProvider(UUID creatorUuid) {
        this.creatorUuid = creatorUuid;
    }

    public UUID getCreatorUuid() {
        return creatorUuid;
    }
}
