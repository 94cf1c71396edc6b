package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's marker of an entity waiting for the world it is to be
 * teleported to (an instance still being made).
 */
public class PendingTeleport {
    private static final ComponentType<EntityStore, PendingTeleport> COMPONENT_TYPE = new ComponentType<>(PendingTeleport.class);

    public static ComponentType<EntityStore, PendingTeleport> getComponentType() {
        return COMPONENT_TYPE;
    }
}
