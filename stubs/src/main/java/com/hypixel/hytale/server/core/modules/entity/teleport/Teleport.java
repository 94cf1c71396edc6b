package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's teleport of an entity that is under way: the world and the
 * transform it goes to. It is removed when the entity arrives.
 */
public class Teleport {
    private static final ComponentType<EntityStore, Teleport> COMPONENT_TYPE = new ComponentType<>(Teleport.class);

    private final World world;
    private final Transform transform;

    public Teleport(World world, Transform transform) {
        this.world = world;
        this.transform = transform;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return COMPONENT_TYPE;
    }

    public World getWorld() {
        return world;
    }

    public Transform getTransform() {
        return transform;
    }
}
