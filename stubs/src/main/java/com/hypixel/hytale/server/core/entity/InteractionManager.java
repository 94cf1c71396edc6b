package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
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
     * What forEachInteraction does with each interaction: the chain, the interaction and the value
     * so far give the next value.
     */
    @FunctionalInterface
    public interface InteractionVisitor<T> {
        T visit(InteractionChain chain, Interaction interaction, T value);
    }

    /**
     * Visits every interaction of the roots of the running chains, carrying a value from one to the
     * next, and gives the last value.
     */
    public <T> T forEachInteraction(InteractionVisitor<T> visitor, T initialValue) {
        T value = initialValue;
        for (InteractionChain chain : getChains().values()) {
            if (chain.getRootInteraction() == null) {
                continue;
            }
            for (String interactionId : chain.getRootInteraction().getInteractionIds()) {
                Interaction interaction = Interaction.getAssetMap().getAsset(interactionId);
                if (interaction != null) {
                    value = visitor.visit(chain, interaction, value);
                }
            }
        }
        return value;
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
