/*
 * Records each explosion in the world. When entity damage is on, it gathers entities from a
 * spatial cylinder query at the center and damages each one that has damage data, skipping the
 * excluded entity.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's explosions. Blocks are not broken here; entities in the radius
 * take the configured damage, less with distance, unless the config turns entity damage off.
 */
public final class ExplosionUtils {
    private ExplosionUtils() {
    }

    public static void performExplosion(Damage.Source source, Vector3d center, Rotation3f rotation, ExplosionConfig config,
                                        Ref<EntityStore> excluded, CommandBuffer<EntityStore> commandBuffer, Store<ChunkStore> chunkStore) {
        float radius = config.entityDamageRadius;
        commandBuffer.getExternalData().getWorld().record(String.format("explosion at (%.2f, %.2f, %.2f) radius %.1f", center.x, center.y, center.z, radius));
        if (!config.damageEntities) {
            return;
        }
        List<Ref<EntityStore>> targets = new ArrayList<>();
        commandBuffer.getResource(EntityModule.get().getEntitySpatialResourceType()).getSpatialStructure()
                .collectCylinder(center, radius, radius * 2.0, targets);
        for (Ref<EntityStore> target : targets) {
            if (!target.equals(excluded) && commandBuffer.getComponent(target, EntityModule.get().getDamageDataComponentType()) != null) {
                processTargetEntity(config, target, center, source, commandBuffer);
            }
        }
    }

    private static void processTargetEntity(ExplosionConfig config, Ref<EntityStore> target, Vector3d center, Damage.Source source,
                                            ComponentAccessor<EntityStore> accessor) {
        TransformComponent transform = accessor.getComponent(target, TransformComponent.getComponentType());
        float radius = config.entityDamageRadius;
        if (transform == null || radius <= 0.0F) {
            return;
        }
        // Damage scales with closeness to the center. With radius 4 and distance 2, closeness is
        // 0.5, so falloff 1 and entityDamage 10 give 5; at or beyond the radius, damage is 0.
        double closeness = Math.max(0.0, 1.0 - center.distance(transform.getPosition()) / radius);
        float damage = (float) (config.entityDamage * Math.pow(closeness, config.entityDamageFalloff));
        DamageSystems.executeDamage(target, accessor, new Damage(source, DamageCause.ENVIRONMENT, damage));
    }
}
