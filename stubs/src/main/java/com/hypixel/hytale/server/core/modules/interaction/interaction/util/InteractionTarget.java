package com.hypixel.hytale.server.core.modules.interaction.interaction.util;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's choice of entity an interaction acts on: the one running it
 * (USER), the one it runs for (OWNER) or its target (TARGET).
 */
public enum InteractionTarget {
    USER,
    OWNER,
    TARGET;

    public static final Codec<InteractionTarget> CODEC = json -> InteractionTarget.valueOf(json.getAsString().toUpperCase());

    public Ref<EntityStore> getEntity(InteractionContext context, Ref<EntityStore> ref) {
        return switch (this) {
            case USER -> ref;
            case OWNER -> context.getOwningEntity();
            case TARGET -> context.getTargetEntity();
        };
    }
}
