package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.UUID;

/**
 * Stand-in for the game server's projectile entity component: the projectile asset (a
 * ProjectileConfig, resolved by name on initialize) and the UUID of who fired it.
 */
public class ProjectileComponent {
    private static final ComponentType<EntityStore, ProjectileComponent> COMPONENT_TYPE = new ComponentType<>(ProjectileComponent.class);

    private final String projectileAssetName;
    private UUID creatorUuid;
    private ProjectileConfig projectile;

    public ProjectileComponent(String projectileAssetName, UUID creatorUuid) {
        this.projectileAssetName = projectileAssetName;
        this.creatorUuid = creatorUuid;
    }

    public static ComponentType<EntityStore, ProjectileComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    /**
     * The components of a projectile of the asset at the position, not yet fired: its
     * ProjectileComponent (initialized), transform, UUID, projectile marker and a zero velocity.
     */
    public static Holder<EntityStore> assembleDefaultProjectile(TimeResource timeResource, String projectileAssetName, Vector3d position,
                                                                Rotation3f rotation) {
        ProjectileComponent component = new ProjectileComponent(projectileAssetName, null);
        component.initialize();
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(COMPONENT_TYPE, component);
        holder.addComponent(ProjectileModule.get().getProjectileComponentType(), new Projectile());
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(EntityModule.get().getVelocityComponentType(), new Velocity());
        return holder;
    }

    public String getProjectileAssetName() {
        return projectileAssetName;
    }

    public ProjectileConfig getProjectile() {
        return projectile;
    }

    /**
     * Resolves the projectile asset by name; false when it is not loaded.
     */
    public boolean initialize() {
        projectile = ProjectileConfig.getAssetMap().getAsset(projectileAssetName);
        return projectile != null;
    }

    /**
     * Fires the projectile held by the holder from the position along yaw and pitch (radians) at
     * its asset's muzzle velocity, for the creator.
     */
    public void shoot(Holder<EntityStore> holder, UUID creatorUuid, double x, double y, double z, float yaw, float pitch) {
        this.creatorUuid = creatorUuid;
        Rotation3f rotation = new Rotation3f(pitch, yaw, 0.0F);
        Vector3d position = new Vector3d(x, y, z);
        Vector3d velocity = new Transform(position, rotation).getDirection().mul(projectile == null ? 0.0 : projectile.getMuzzleVelocity());
        TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
        if (transform == null) {
            holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        } else {
            transform.setPosition(position);
            transform.setRotation(rotation);
        }
        holder.putComponent(EntityModule.get().getVelocityComponentType(), new Velocity(velocity));
        StandardPhysicsProvider physics = new StandardPhysicsProvider(creatorUuid);
        physics.getVelocity().set(velocity);
        holder.putComponent(ProjectileModule.get().getStandardPhysicsProviderComponentType(), physics);
    }
}
