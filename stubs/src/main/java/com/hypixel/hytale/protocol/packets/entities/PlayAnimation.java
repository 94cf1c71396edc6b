package com.hypixel.hytale.protocol.packets.entities;

import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.Packet;

/**
 * Stand-in for the game server's packet that tells a client to play an animation on an entity.
 */
public class PlayAnimation implements Packet {
    public int entityId;
    public String itemAnimationsId;
    public String animationId;
    public AnimationSlot slot;

    public PlayAnimation(int entityId, String itemAnimationsId, String animationId, AnimationSlot slot) {
        this.entityId = entityId;
        this.itemAnimationsId = itemAnimationsId;
        this.animationId = animationId;
        this.slot = slot;
    }

    @Override
    public String toString() {
        return "PlayAnimation{entity " + entityId + ", " + itemAnimationsId + "/" + animationId + " in " + slot + "}";
    }
}
