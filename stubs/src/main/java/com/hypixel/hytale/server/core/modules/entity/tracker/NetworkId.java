package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's id by which clients know an entity.
 */
public class NetworkId {
    private static final ComponentType<EntityStore, NetworkId> COMPONENT_TYPE = new ComponentType<>(NetworkId.class);

    private final int id;

    public NetworkId(int id) {
        this.id = id;
    }

    public static ComponentType<EntityStore, NetworkId> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int getId() {
        return id;
    }
}
