package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's projectile module: the component types of projectiles.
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
}
