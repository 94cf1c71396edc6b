package com.hypixel.hytale.component;

import java.util.function.Function;

/**
 * Stand-in for the game server's resource type: a per-store singleton, made on first use.
 */
public final class ResourceType<ECS_TYPE, T> {
    private final Function<Store<ECS_TYPE>, T> factory;

    public ResourceType(Function<Store<ECS_TYPE>, T> factory) {
        this.factory = factory;
    }

    T create(Store<ECS_TYPE> store) {
        return factory.apply(store);
    }
}
