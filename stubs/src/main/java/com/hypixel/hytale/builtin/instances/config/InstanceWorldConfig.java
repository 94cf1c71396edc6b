package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.server.core.universe.world.WorldConfig;

/**
 * Stand-in for the game server's settings of an instance world: where its players return to.
 * Only instance worlds have one.
 */
public class InstanceWorldConfig {
    private final String instanceKey;
    private WorldReturnPoint returnPoint;

    public InstanceWorldConfig(String instanceKey, WorldReturnPoint returnPoint) {
        this.instanceKey = instanceKey;
        this.returnPoint = returnPoint;
    }

    /**
     * The instance settings of the world, or null when it is not an instance world.
     */
    public static InstanceWorldConfig get(WorldConfig worldConfig) {
        return (InstanceWorldConfig) worldConfig.getPluginConfig().get(InstanceWorldConfig.class);
    }

    public WorldReturnPoint getReturnPoint() {
        return returnPoint;
    }

    public void setReturnPoint(WorldReturnPoint returnPoint) {
        this.returnPoint = returnPoint;
    }
}
