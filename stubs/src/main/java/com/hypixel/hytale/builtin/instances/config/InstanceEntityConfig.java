package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's instance settings of an entity: where it returns to when it
 * leaves an instance. The override, when set, is used before the return point.
 */
public class InstanceEntityConfig {
    private static final ComponentType<EntityStore, InstanceEntityConfig> COMPONENT_TYPE = new ComponentType<>(InstanceEntityConfig.class);

    private WorldReturnPoint returnPoint;
    private WorldReturnPoint returnPointOverride;

    public static ComponentType<EntityStore, InstanceEntityConfig> getComponentType() {
        return COMPONENT_TYPE;
    }

    public WorldReturnPoint getReturnPoint() {
        return returnPoint;
    }

    public void setReturnPoint(WorldReturnPoint returnPoint) {
        this.returnPoint = returnPoint;
    }

    public WorldReturnPoint getReturnPointOverride() {
        return returnPointOverride;
    }

    public void setReturnPointOverride(WorldReturnPoint returnPointOverride) {
        this.returnPointOverride = returnPointOverride;
    }
}
