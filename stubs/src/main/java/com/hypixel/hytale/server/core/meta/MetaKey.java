package com.hypixel.hytale.server.core.meta;

/**
 * Stand-in for the game server's key of a value kept in a meta store.
 */
public final class MetaKey<T> {
    private final String name;

    public MetaKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
