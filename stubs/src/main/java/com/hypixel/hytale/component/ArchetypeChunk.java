package com.hypixel.hytale.component;

import java.util.List;

/**
 * Stand-in for the game server's archetype chunk: a batch of entities that match a query.
 */
public final class ArchetypeChunk<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> refs;

    public ArchetypeChunk(List<Ref<ECS_TYPE>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }
}
