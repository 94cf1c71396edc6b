package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's system group: a named set of systems that run together.
 */
public final class SystemGroup<ECS_TYPE> {
    private final String name;

    public SystemGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
