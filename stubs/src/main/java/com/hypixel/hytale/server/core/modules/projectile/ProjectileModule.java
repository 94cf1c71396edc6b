package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.UUID;

/**
 * Stand-in for the game server's projectile module: the component types of projectiles, and the
 * spawning of a projectile of a config.
 */
public class ProjectileModule {
    private static final ProjectileModule INSTANCE = new ProjectileModule();

    private final ComponentType<EntityStore, Projectile> projectileComponentType = new ComponentType<>(Projectile.class);
    private final ComponentType<EntityStore, StandardPhysicsProvider> standardPhysicsProviderComponentType =
            new ComponentType<>(StandardPhysicsProvider.class);

    public static ProjectileModule get() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, Projectile> getProjectileComponentType() {
        return projectileComponentType;
    }

    public ComponentType<EntityStore, StandardPhysicsProvider> getStandardPhysicsProviderComponentType() {
        return standardPhysicsProviderComponentType;
    }

    /**
     * Adds a projectile of the config, fired by the owner from the position along the direction
     * at the config's muzzle velocity. The world records the shot.
     */
    public Ref<EntityStore> spawnProjectile(Ref<EntityStore> ownerRef, CommandBuffer<EntityStore> commandBuffer, ProjectileConfig config,
                                            Vector3d position, Vector3d direction) {
        UUIDComponent owner = commandBuffer.getComponent(ownerRef, UUIDComponent.getComponentType());
        UUID ownerUuid = owner == null ? null : owner.getUuid();
        Vector3d velocity = new Vector3d(direction).normalize().mul(config.getMuzzleVelocity());
        float yaw = (float) Math.atan2(-direction.x, -direction.z);
        float pitch = (float) Math.asin(Math.max(-1.0, Math.min(1.0, new Vector3d(direction).normalize().y)));
        ProjectileComponent component = new ProjectileComponent(config.getId(), ownerUuid);
        component.initialize();
        StandardPhysicsProvider physics = new StandardPhysicsProvider(ownerUuid);
        physics.getVelocity().set(velocity);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(ProjectileComponent.getComponentType(), component);
        holder.addComponent(projectileComponentType, new Projectile());
        holder.addComponent(standardPhysicsProviderComponentType, physics);
        holder.addComponent(EntityModule.get().getVelocityComponentType(), new Velocity(velocity));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f(pitch, yaw, 0.0F)));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        Ref<EntityStore> ref = commandBuffer.addEntity(holder, AddReason.SPAWN);
        commandBuffer.getExternalData().getWorld().record(String.format("projectile %s spawned at (%.2f, %.2f, %.2f)",
                config.getId(), position.x, position.y, position.z));
        return ref;
    }
}
