package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's time of a world's entity store. The program only needs it to be
 * there; the world keeps its game time itself.
 */
public class TimeResource {
    private static final ResourceType<EntityStore, TimeResource> RESOURCE_TYPE =
            new ResourceType<>(store -> new TimeResource());

    public static ResourceType<EntityStore, TimeResource> getResourceType() {
        return RESOURCE_TYPE;
    }
}
