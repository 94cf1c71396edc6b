package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/**
 * Stand-in for the game server's ticking system: run once per world tick on each store.
 */
public abstract class TickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    public abstract void tick(float deltaTime, int tick, Store<ECS_TYPE> store);
}
