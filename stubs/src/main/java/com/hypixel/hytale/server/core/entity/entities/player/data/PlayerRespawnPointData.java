package com.hypixel.hytale.server.core.entity.entities.player.data;

import org.joml.Vector3d;

/**
 * Stand-in for the game server's respawn point a player set in a world (e.g. a bed).
 */
public class PlayerRespawnPointData {
    private final Vector3d respawnPosition;

    public PlayerRespawnPointData(Vector3d respawnPosition) {
        this.respawnPosition = respawnPosition;
    }

    public Vector3d getRespawnPosition() {
        return respawnPosition;
    }
}
