package com.hypixel.hytale.component;

import java.util.Set;

/**
 * Stand-in for the game server's archetype: the set of component types an entity has.
 */
public final class Archetype<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = types;
    }

    public boolean contains(ComponentType<ECS_TYPE, ?> type) {
        return types.contains(type);
    }
}
