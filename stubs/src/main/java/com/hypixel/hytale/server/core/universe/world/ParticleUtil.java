package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.List;

/**
 * Stand-in for the game server's particle spawning: only a client draws particles, so the world
 * records them for the host to print.
 */
public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void spawnParticleEffect(String particleSystemId, Vector3d position, float yaw, float pitch, float roll, float scale,
                                           Color color, List<Ref<EntityStore>> viewers, ComponentAccessor<EntityStore> accessor) {
        record(accessor.getExternalData().getWorld(), particleSystemId, position, scale, color == null ? "" : " colour " + color,
                viewers == null ? 0 : viewers.size());
    }

    /**
     * For every player in the world, starting the given seconds into the effect.
     */
    public static void spawnParticleEffect(String particleSystemId, Vector3d position, float yaw, float pitch, float roll, float scale,
                                           float startTimeSeconds, ComponentAccessor<EntityStore> accessor) {
        World world = accessor.getExternalData().getWorld();
        record(world, particleSystemId, position, scale, startTimeSeconds == 0.0F ? "" : String.format(" from %.2f s", startTimeSeconds),
                world.getPlayerRefs().size());
    }

    private static void record(World world, String particleSystemId, Vector3d position, float scale, String detail, int viewers) {
        world.record(String.format("particle %s at (%.2f, %.2f, %.2f) scale %.2f%s for %d viewer(s)",
                particleSystemId, position.x, position.y, position.z, scale, detail, viewers));
    }
}
