package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Stand-in for the game server's projectile entity component: the projectile asset and the UUID
 * of who fired it.
 */
public class ProjectileComponent {
    private static final ComponentType<EntityStore, ProjectileComponent> COMPONENT_TYPE = new ComponentType<>(ProjectileComponent.class);

    private final String projectileAssetName;
    private UUID creatorUuid;

    public ProjectileComponent(String projectileAssetName, UUID creatorUuid) {
        this.projectileAssetName = projectileAssetName;
        this.creatorUuid = creatorUuid;
    }

    public static ComponentType<EntityStore, ProjectileComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public String getProjectileAssetName() {
        return projectileAssetName;
    }
}
