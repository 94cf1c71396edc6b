package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.protocol.AnimationSlot;

/**
 * Stand-in for the game server's animations an entity plays, one per animation slot (null where
 * none plays).
 */
public class ActiveAnimationComponent {
    private final String[] activeAnimations = new String[AnimationSlot.values().length];

    public String[] getActiveAnimations() {
        return activeAnimations;
    }

    public void setPlayingAnimation(AnimationSlot slot, String animationId) {
        activeAnimations[slot.ordinal()] = animationId;
    }
}
