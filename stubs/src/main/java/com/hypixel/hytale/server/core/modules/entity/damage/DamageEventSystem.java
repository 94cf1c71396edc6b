package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

/**
 * Stand-in for the game server's system that handles each damage event on an entity its query
 * matches. DamageSystems.executeDamage runs it before or after the damage is applied, as its
 * group and dependencies say.
 */
public abstract class DamageEventSystem implements ISystem<EntityStore> {
    public SystemGroup<EntityStore> getGroup() {
        return null;
    }

    public abstract Query<EntityStore> getQuery();

    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of();
    }

    public abstract void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
                                Damage damage);
}
