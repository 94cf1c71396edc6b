package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/**
 * Stand-in for the game server's component type: the key a component is stored under. A type
 * also serves as the query for entities that have it.
 */
public final class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {
    private final Class<T> typeClass;

    public ComponentType(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    public Class<T> getTypeClass() {
        return typeClass;
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return typeClass.getSimpleName();
    }
}
