package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game server's interaction manager of an entity: the chains it is running, by
 * chain id. In the stand-in a chain runs to its end when started, so it is listed only while it
 * runs.
 */
public class InteractionManager {
    private final Map<Integer, InteractionChain> chains = new LinkedHashMap<>();
    private int nextChainId;

    public synchronized Map<Integer, InteractionChain> getChains() {
        return new LinkedHashMap<>(chains);
    }

    /**
     * Runs the root as a new chain of the type in the context. False when the entity is gone.
     */
    public boolean tryStartChain(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer, InteractionType type,
                                 InteractionContext context, RootInteraction rootInteraction) {
        if (ref == null || !ref.isValid() || rootInteraction == null) {
            return false;
        }
        InteractionChain chain;
        synchronized (this) {
            chain = new InteractionChain(nextChainId++, type, rootInteraction);
            chains.put(chain.getChainId(), chain);
        }
        try {
            context.runChain(chain, rootInteraction);
        } finally {
            synchronized (this) {
                chains.remove(chain.getChainId());
            }
        }
        return true;
    }
}
