/*
 * Holds an entity's fixed UUID under one shared component type.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Stand-in for the game server's entity UUID component.
 */
public class UUIDComponent {
    private static final ComponentType<EntityStore, UUIDComponent> COMPONENT_TYPE = new ComponentType<>(UUIDComponent.class);

    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }
}
