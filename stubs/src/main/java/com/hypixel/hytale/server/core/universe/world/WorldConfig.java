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
 * Stand-in for the game server's world settings. The spawn provider places everyone at the world's
 * spawn point, (0, 64, 0) unless set. Plugins keep their own settings of a world in the plugin
 * config, by class.
 */
public class WorldConfig {
    private final UUID uuid = UUID.randomUUID();
    private boolean pvpEnabled;
    private volatile Transform spawnPoint = new Transform(new Vector3d(0.0, 64.0, 0.0), new Rotation3f());
    private ISpawnProvider spawnProvider = (world, playerUuid) -> CompletableFuture.completedFuture(spawnPoint.clone());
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
