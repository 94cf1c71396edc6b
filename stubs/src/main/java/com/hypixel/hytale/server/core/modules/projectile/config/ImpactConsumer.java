package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Stand-in for the game server's callback run when a projectile hits an entity or a block.
 */
@FunctionalInterface
public interface ImpactConsumer {
    void onImpact(Ref<EntityStore> projectileRef, Vector3d impactPosition, Vector3i blockPosition, Ref<EntityStore> hitEntity, int hitBlockId,
                  CommandBuffer<EntityStore> commandBuffer);
}
