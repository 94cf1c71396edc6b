package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/**
 * Stand-in for the game server's callback run when a projectile bounces.
 */
@FunctionalInterface
public interface BounceConsumer {
    void onBounce(Ref<EntityStore> projectileRef, Vector3d bouncePosition, CommandBuffer<EntityStore> commandBuffer);
}
