package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;

/**
 * Stand-in for the game server's per-plugin view of a component registry: the systems it adds
 * join the registry's list.
 */
public class ComponentRegistryProxy<ECS_TYPE> {
    private final List<ISystem<ECS_TYPE>> systems;

    public ComponentRegistryProxy(List<ISystem<ECS_TYPE>> systems) {
        this.systems = systems;
    }

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
    }
}
