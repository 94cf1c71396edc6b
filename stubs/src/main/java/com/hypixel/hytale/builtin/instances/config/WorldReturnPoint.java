package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.math.vector.Transform;

import java.util.UUID;

/**
 * Stand-in for the game server's return point out of an instance: the world (by UUID) and the
 * transform to go back to. When that world is gone, the fallback world (by name) and its point
 * are used, if given.
 */
public class WorldReturnPoint implements Cloneable {
    private final UUID world;
    private final Transform returnPoint;
    private final boolean returnOnReconnect;
    private final String fallbackWorldName;
    private final Transform fallbackReturnPoint;

    public WorldReturnPoint(UUID world, Transform returnPoint, boolean returnOnReconnect, String fallbackWorldName, Transform fallbackReturnPoint) {
        this.world = world;
        this.returnPoint = returnPoint;
        this.returnOnReconnect = returnOnReconnect;
        this.fallbackWorldName = fallbackWorldName;
        this.fallbackReturnPoint = fallbackReturnPoint;
    }

    public UUID getWorld() {
        return world;
    }

    public Transform getReturnPoint() {
        return returnPoint;
    }

    public String getFallbackWorldName() {
        return fallbackWorldName;
    }

    public Transform getFallbackReturnPoint() {
        return fallbackReturnPoint;
    }

    @Override
    public WorldReturnPoint clone() {
        return new WorldReturnPoint(world, returnPoint == null ? null : returnPoint.clone(), returnOnReconnect, fallbackWorldName,
                fallbackReturnPoint == null ? null : fallbackReturnPoint.clone());
    }
}
