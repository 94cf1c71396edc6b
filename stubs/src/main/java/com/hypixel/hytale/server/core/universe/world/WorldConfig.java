package com.hypixel.hytale.server.core.universe.world;

import java.util.UUID;

/**
 * Stand-in for the game server's world settings.
 */
public class WorldConfig {
    private final UUID uuid = UUID.randomUUID();
    private boolean pvpEnabled;

    public UUID getUuid() {
        return uuid;
    }

    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    public void setPvpEnabled(boolean pvpEnabled) {
        this.pvpEnabled = pvpEnabled;
    }
}
