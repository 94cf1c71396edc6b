package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

/**
 * Stand-in for the game server's time of a world's entity store: the world's game time, counted
 * from the epoch.
 */
public class TimeResource {
    private static final ResourceType<EntityStore, TimeResource> RESOURCE_TYPE =
            new ResourceType<>(store -> new TimeResource(store.getExternalData().getWorld()));

    private final World world;

    public TimeResource(World world) {
        this.world = world;
    }

    public static ResourceType<EntityStore, TimeResource> getResourceType() {
        return RESOURCE_TYPE;
    }

    public Instant getNow() {
        return Instant.EPOCH.plusNanos(world.getGameTimeNanos());
    }

    public long getGameTimeNanos() {
        return world.getGameTimeNanos();
    }
}
