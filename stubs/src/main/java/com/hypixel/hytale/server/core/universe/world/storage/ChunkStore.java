package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

/**
 * Stand-in for the game server's chunk store of a world.
 */
public class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store;

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }
}
