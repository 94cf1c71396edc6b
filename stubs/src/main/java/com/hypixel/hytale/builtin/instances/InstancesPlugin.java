package com.hypixel.hytale.builtin.instances;

import com.hypixel.hytale.builtin.instances.config.InstanceEntityConfig;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the game server's instances: worlds made on demand, named after the instance,
 * that remember where their players came from. A teleport puts a Teleport component on the
 * entity and is carried out by a task of the entity's world: the entity leaves that world's store
 * and joins the target world's store at the target transform.
 */
public class InstancesPlugin {
    private static final InstancesPlugin INSTANCE = new InstancesPlugin();

    public static InstancesPlugin get() {
        return INSTANCE;
    }

    /**
     * The instance world of that name, made now if it does not exist yet; its players return to
     * the origin world at the return point.
     */
    public synchronized CompletableFuture<World> spawnInstance(String name, String instanceKey, World originWorld, Transform returnPoint) {
        World world = Universe.get().getWorld(name);
        if (world == null) {
            world = new World(name);
            WorldReturnPoint worldReturnPoint = new WorldReturnPoint(originWorld.getWorldConfig().getUuid(),
                    returnPoint == null ? null : returnPoint.clone(), false, null, null);
            world.getWorldConfig().getPluginConfig().put(InstanceWorldConfig.class, new InstanceWorldConfig(worldReturnPoint));
            Universe.get().addWorld(world);
        }
        return CompletableFuture.completedFuture(world);
    }

    /**
     * Sends the entity to the instance world's spawn point. When it has no return point yet, the
     * given one in its current world becomes it.
     */
    public static void teleportPlayerToInstance(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, World instanceWorld, Transform returnPoint) {
        World currentWorld = accessor.getExternalData().getWorld();
        Store<EntityStore> store = ref.getStore();
        InstanceEntityConfig entityConfig = store.ensureAndGetComponent(ref, InstanceEntityConfig.getComponentType());
        if (entityConfig != null && entityConfig.getReturnPoint() == null && returnPoint != null) {
            entityConfig.setReturnPoint(new WorldReturnPoint(currentWorld.getWorldConfig().getUuid(), returnPoint.clone(), false, null, null));
        }
        Transform spawn = instanceWorld.getWorldConfig().getSpawnProvider().getSpawnPointAsync(instanceWorld, null).join();
        teleport(ref, instanceWorld, spawn);
    }

    /**
     * Marks the entity as waiting, and teleports it once the instance world is ready.
     */
    public static void teleportPlayerToLoadingInstance(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor,
                                                       CompletableFuture<World> instanceFuture, Transform returnPoint) {
        Store<EntityStore> store = ref.getStore();
        World currentWorld = accessor.getExternalData().getWorld();
        store.putComponent(ref, PendingTeleport.getComponentType(), new PendingTeleport());
        instanceFuture.thenAccept(instanceWorld -> currentWorld.execute(() -> {
            if (ref.isValid()) {
                store.tryRemoveComponent(ref, PendingTeleport.getComponentType());
                teleportPlayerToInstance(ref, store, instanceWorld, returnPoint);
            }
        }));
    }

    /**
     * Sends the entity back out of its instance: to its return point override, else its return
     * point, else the instance world's return point, else the default world's spawn. Its own
     * return points are cleared.
     */
    public static void exitInstance(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        World currentWorld = accessor.getExternalData().getWorld();
        InstanceEntityConfig entityConfig = accessor.getComponent(ref, InstanceEntityConfig.getComponentType());
        WorldReturnPoint returnPoint = null;
        if (entityConfig != null) {
            returnPoint = entityConfig.getReturnPointOverride() != null ? entityConfig.getReturnPointOverride() : entityConfig.getReturnPoint();
            entityConfig.setReturnPoint(null);
            entityConfig.setReturnPointOverride(null);
        }
        InstanceWorldConfig worldConfig = InstanceWorldConfig.get(currentWorld.getWorldConfig());
        if (returnPoint == null && worldConfig != null) {
            returnPoint = worldConfig.getReturnPoint();
        }
        World target = null;
        Transform transform = null;
        if (returnPoint != null) {
            target = returnPoint.getWorld() == null ? null : Universe.get().getWorld(returnPoint.getWorld());
            transform = returnPoint.getReturnPoint();
            if (target == null && returnPoint.getFallbackWorldName() != null) {
                target = Universe.get().getWorld(returnPoint.getFallbackWorldName());
                transform = returnPoint.getFallbackReturnPoint();
            }
        }
        if (target == null) {
            target = Universe.get().getDefaultWorld();
            transform = null;
        }
        if (transform == null) {
            transform = target.getWorldConfig().getSpawnProvider().getSpawnPointAsync(target, null).join();
        }
        teleport(ref, target, transform);
    }

    private static void teleport(Ref<EntityStore> ref, World target, Transform transform) {
        Store<EntityStore> store = ref.getStore();
        World from = store.getExternalData().getWorld();
        store.putComponent(ref, Teleport.getComponentType(), new Teleport());
        from.execute(() -> {
            if (!ref.isValid() || store.getComponent(ref, Teleport.getComponentType()) == null) {
                return;
            }
            store.tryRemoveComponent(ref, Teleport.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) {
                playerRef.removeFromStore();
                playerRef.updatePosition(target, transform, transform.getRotation());
                target.addPlayer(playerRef, transform, Boolean.TRUE, Boolean.FALSE);
                return;
            }
            Holder<EntityStore> holder = store.getHolder(ref);
            store.removeEntity(ref, RemoveReason.UNLOAD);
            TransformComponent transformComponent = holder.getComponent(TransformComponent.getComponentType());
            if (transformComponent != null) {
                transformComponent.setPosition(transform.getPosition());
                transformComponent.setRotation(transform.getRotation());
            }
            target.getEntityStore().getStore().addEntity(holder, AddReason.LOAD);
            from.record("entity teleported to world " + target.getName());
        });
    }
}
