package com.hypixel.hytale.server.core.entity.entities.player.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's saved data of a player, kept per world name.
 */
public class PlayerConfigData {
    private final Map<String, PlayerWorldData> perWorldData = new ConcurrentHashMap<>();

    /**
     * The player's data in the named world, made empty on first use.
     */
    public PlayerWorldData getPerWorldData(String worldName) {
        return perWorldData.computeIfAbsent(worldName, name -> new PlayerWorldData());
    }
}
