package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's marker of an entity that nothing collides with.
 */
public final class Intangible {
    public static final Intangible INSTANCE = new Intangible();
    private static final ComponentType<EntityStore, Intangible> COMPONENT_TYPE = new ComponentType<>(Intangible.class);

    private Intangible() {
    }

    public static ComponentType<EntityStore, Intangible> getComponentType() {
        return COMPONENT_TYPE;
    }
}
