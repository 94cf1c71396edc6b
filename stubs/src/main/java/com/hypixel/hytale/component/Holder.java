package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game server's holder: the components of an entity, before it is added to a
 * store or, for a live entity, a view of them.
 */
public class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Object> components;

    public Holder() {
        this(new LinkedHashMap<>());
    }

    Holder(Map<ComponentType<ECS_TYPE, ?>, Object> components) {
        this.components = components;
    }

    public <T> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return Store.find(components, type);
    }

    public <T> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }

    /**
     * Adds a new component of the type (made by its no-argument constructor) unless one is there.
     */
    public <T> T ensureComponent(ComponentType<ECS_TYPE, T> type) {
        T component = getComponent(type);
        if (component == null) {
            component = Store.create(type);
            components.put(type, component);
        }
        return component;
    }

    public <T> void putComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }
}
