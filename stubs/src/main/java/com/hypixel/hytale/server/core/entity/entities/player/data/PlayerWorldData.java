package com.hypixel.hytale.server.core.entity.entities.player.data;

/**
 * Stand-in for the game server's saved data of a player in one world: its respawn points.
 */
public class PlayerWorldData {
    private PlayerRespawnPointData[] respawnPoints = new PlayerRespawnPointData[0];

    public PlayerRespawnPointData[] getRespawnPoints() {
        return respawnPoints;
    }

}
