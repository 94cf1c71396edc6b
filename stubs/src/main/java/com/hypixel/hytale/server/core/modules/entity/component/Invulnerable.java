package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's marker of an entity that takes no damage.
 */
public final class Invulnerable {
    public static final Invulnerable INSTANCE = new Invulnerable();
    private static final ComponentType<EntityStore, Invulnerable> COMPONENT_TYPE = new ComponentType<>(Invulnerable.class);

    private Invulnerable() {
    }

    public static ComponentType<EntityStore, Invulnerable> getComponentType() {
        return COMPONENT_TYPE;
    }
}
