package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's marker of an entity whose teleport is under way. It is removed
 * when the entity arrives.
 */
public class Teleport {
    private static final ComponentType<EntityStore, Teleport> COMPONENT_TYPE = new ComponentType<>(Teleport.class);

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return COMPONENT_TYPE;
    }
}
