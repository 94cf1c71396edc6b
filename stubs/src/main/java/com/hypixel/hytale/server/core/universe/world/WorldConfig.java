package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import org.joml.Vector3d;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's world settings: PvP is off, and the spawn provider places
 * everyone at the world's spawn point, (0, 64, 0). Plugins keep their own settings of a world in
 * the plugin config, by class.
 */
public class WorldConfig {
    private final UUID uuid = UUID.randomUUID();
    private final boolean pvpEnabled = false;
    private final Transform spawnPoint = new Transform(new Vector3d(0.0, 64.0, 0.0), new Rotation3f());
    private final ISpawnProvider spawnProvider = (world, playerUuid) -> CompletableFuture.completedFuture(spawnPoint.clone());
    private final Map<Class<?>, Object> pluginConfig = new ConcurrentHashMap<>();

    public UUID getUuid() {
        return uuid;
    }

    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    public ISpawnProvider getSpawnProvider() {
        return spawnProvider;
    }

    public Map<Class<?>, Object> getPluginConfig() {
        return pluginConfig;
    }
}
