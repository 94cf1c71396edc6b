package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageDataComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's entity module: the component types of entities, and the spatial
 * index, which here looks through the store's entities on each query.
 */
public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    private final Map<Class<?>, ComponentType<EntityStore, ?>> componentTypes = new ConcurrentHashMap<>();
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> entitySpatialResourceType =
            new ResourceType<>(store -> new SpatialResource<>((center, radius, height, results) -> collectCylinder(store, center, radius, height, results)));

    public static EntityModule get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> ComponentType<EntityStore, T> getComponentType(Class<T> type) {
        // Each class gets its ComponentType the first time it is asked for, and the same one after
        // that. TransformComponent is the exception: its type comes from TransformComponent
        // itself, not from this map.
        return (ComponentType<EntityStore, T>) componentTypes.computeIfAbsent(type, ComponentType::new);
    }

    public ComponentType<EntityStore, TransformComponent> getTransformComponentType() {
        return TransformComponent.getComponentType();
    }

    public ComponentType<EntityStore, DamageDataComponent> getDamageDataComponentType() {
        return getComponentType(DamageDataComponent.class);
    }

    public ComponentType<EntityStore, Velocity> getVelocityComponentType() {
        return getComponentType(Velocity.class);
    }

    public ComponentType<EntityStore, MovementStatesComponent> getMovementStatesComponentType() {
        return getComponentType(MovementStatesComponent.class);
    }

    public ComponentType<EntityStore, ActiveAnimationComponent> getActiveAnimationComponentType() {
        return getComponentType(ActiveAnimationComponent.class);
    }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getEntitySpatialResourceType() {
        return entitySpatialResourceType;
    }

    private static void collectCylinder(Store<EntityStore> store, Vector3d center, double radius, double height, java.util.List<Ref<EntityStore>> results) {
        for (Ref<EntityStore> ref : store.getEntities()) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            Vector3d position = transform.getPosition();
            double dx = position.x - center.x;
            double dz = position.z - center.z;
            if (dx * dx + dz * dz <= radius * radius && Math.abs(position.y - center.y) <= height / 2.0) {
                results.add(ref);
            }
        }
    }
}
