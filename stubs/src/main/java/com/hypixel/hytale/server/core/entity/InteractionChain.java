package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

/**
 * Stand-in for the game server's chain of interactions that an entity runs: the input type that
 * started it and its root.
 */
public class InteractionChain {
    private final int chainId;
    private final InteractionType type;
    private final RootInteraction rootInteraction;

    public InteractionChain(int chainId, InteractionType type, RootInteraction rootInteraction) {
        this.chainId = chainId;
        this.type = type;
        this.rootInteraction = rootInteraction;
    }

    public int getChainId() {
        return chainId;
    }

    public InteractionType getType() {
        return type;
    }

    public RootInteraction getRootInteraction() {
        return rootInteraction;
    }
}
