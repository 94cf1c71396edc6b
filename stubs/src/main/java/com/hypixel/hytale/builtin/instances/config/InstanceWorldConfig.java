package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.server.core.universe.world.WorldConfig;

/**
 * Stand-in for the game server's settings of an instance world: where its players return to.
 * Only instance worlds have one.
 */
public class InstanceWorldConfig {
    private final WorldReturnPoint returnPoint;

    public InstanceWorldConfig(WorldReturnPoint returnPoint) {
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

}
