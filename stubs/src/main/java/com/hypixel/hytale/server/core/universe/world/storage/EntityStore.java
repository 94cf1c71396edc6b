package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server's entity store of a world. SYSTEMS holds the systems the plugins
 * registered for entity stores.
 */
public class EntityStore {
    public static final List<ISystem<EntityStore>> SYSTEMS = new CopyOnWriteArrayList<>();

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
