/*
 * Grants temporary invulnerability around a thrown projectile's impact. When this instant
 * interaction fires for a projectile, it gives the Invulnerable component to the projectile's
 * player owner and, only while the world's PvP is off, to every player inside a cylinder around
 * the impact point. Refs this guard newly made invulnerable are stored in a static map keyed by
 * the projectile, and that entry marks the projectile as already armed. A timer then runs on the
 * world executor after the guard duration, removes the entry and strips Invulnerable from those
 * players again. Players who were already invulnerable are never recorded, so their existing
 * component is left alone.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MjolnirThrowPvpGuard extends SimpleInstantInteraction {

    /**
     * Reuses the base instant-interaction codec and adds no fields of its own, so configuration is
     * exactly that of SimpleInstantInteraction.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirThrowPvpGuard> CODEC = BuilderCodec.builder(
            MjolnirThrowPvpGuard.class,
            MjolnirThrowPvpGuard::new,
            SimpleInstantInteraction.CODEC
    ).documentation(
            "Protect nearby players during throw impact while PvP is OFF."
    ).build();

    /**
     * Maps each armed projectile to the players this guard itself made invulnerable; it is static
     * so every interaction instance shares it, and concurrent because the disarm timer removes
     * entries from the world executor.
     */
    private static final ConcurrentMap<Ref<EntityStore>, List<Ref<EntityStore>>> PROTECTED_BY_PROJECTILE =
            new ConcurrentHashMap<>();

    /**
     * Lazily cached reflective handle for ProjectileComponent's creatorUuid; if two threads race,
     * both look it up and either result is stored, which is harmless.
     */
    private static volatile Field projectileCreatorUuidField;

    /**
     * Radius and height of the cylinder passed to collectCylinder around the impact center.
     */
    private static final double PLAYER_GUARD_RADIUS = 8.0D;
    private static final double PLAYER_GUARD_HEIGHT = 8.0D;
    /**
     * How long the guard lasts, in milliseconds, before scheduleDisarm's timer removes the granted
     * invulnerability.
     */
    private static final long GUARD_DURATION_MS = 500L;

    /**
     * Exits quietly when there is no command buffer or no valid projectile in the context, so it
     * is a no-op on non-projectile interactions.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Ref<EntityStore> projectileRef = resolveProjectileRef(commandBuffer, context);
        if (projectileRef == null || !projectileRef.isValid()) {
            return;
        }

        // A projectile that already has an entry is still protected, so repeated firings before
        // the timer expires do not grant or schedule anything twice.
        if (PROTECTED_BY_PROJECTILE.containsKey(projectileRef)) {
            return;
        }

        arm(commandBuffer, context, projectileRef);
    }

    /**
     * Protects the owner first, whatever the PvP setting, then extends protection to nearby
     * players only when PvP is off; each early return still registers and schedules whatever was
     * already added so the owner does not stay invulnerable.
     */
    private void arm(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context,
            @Nonnull Ref<EntityStore> projectileRef
    ) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null) {
            return;
        }

        List<Ref<EntityStore>> added = new ArrayList<>();

        Ref<EntityStore> ownerRef = resolveOwnerRef(commandBuffer, context, projectileRef);
        addInvulnerableIfNeeded(commandBuffer, ownerRef, added);

        // With PvP on, only the owner is shielded; nearby players stay vulnerable.
        if (isPvpEnabled(commandBuffer)) {
            if (!added.isEmpty()) {
                PROTECTED_BY_PROJECTILE.put(projectileRef, added);
                scheduleDisarm(commandBuffer, projectileRef, added);
            }
            return;
        }

        // Without a center there is nothing to search around, so only the owner's protection is
        // kept.
        Vector3d center = resolveImpactCenter(commandBuffer, context, projectileRef);
        if (center == null) {
            if (!added.isEmpty()) {
                PROTECTED_BY_PROJECTILE.put(projectileRef, added);
                scheduleDisarm(commandBuffer, projectileRef, added);
            }
            return;
        }

        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());

        if (spatial == null || spatial.getSpatialStructure() == null) {
            if (!added.isEmpty()) {
                PROTECTED_BY_PROJECTILE.put(projectileRef, added);
                scheduleDisarm(commandBuffer, projectileRef, added);
            }
            return;
        }

        // The list is a per-thread buffer shared with other callers, so it is cleared before the
        // query and again afterwards to leave it empty.
        List<Ref<EntityStore>> nearbyRefs = SpatialResource.getThreadLocalReferenceList();
        nearbyRefs.clear();
        // The cylinder can return any kind of entity; addInvulnerableIfNeeded filters out
        // everything that is not a player.
        spatial.getSpatialStructure().collectCylinder(center, PLAYER_GUARD_RADIUS, PLAYER_GUARD_HEIGHT, nearbyRefs);

        for (Ref<EntityStore> ref : nearbyRefs) {
            addInvulnerableIfNeeded(commandBuffer, ref, added);
        }

        nearbyRefs.clear();

        if (!added.isEmpty()) {
            PROTECTED_BY_PROJECTILE.put(projectileRef, added);
            scheduleDisarm(commandBuffer, projectileRef, added);
        }
    }

    /**
     * Requires a reachable world because it is the executor the disarm runs on; without one the
     * entry is dropped so the projectile can be armed again.
     */
    private void scheduleDisarm(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> projectileRef,
            @Nonnull List<Ref<EntityStore>> armedRefs
    ) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null || store.getExternalData().getWorld() == null) {
            PROTECTED_BY_PROJECTILE.remove(projectileRef);
            return;
        }

        World world = store.getExternalData().getWorld();
        // Copy kept as a fallback in case the map no longer holds an entry for this projectile
        // when the timer fires.
        List<Ref<EntityStore>> snapshot = new ArrayList<>(armedRefs);

        // Runs the disarm on the world executor once the guard duration has elapsed.
        CompletableFuture<Void> timer = new CompletableFuture<>();
        // The future is never completed elsewhere, so completeOnTimeout fires it after
        // GUARD_DURATION_MS, and thenRunAsync with the world as executor runs the disarm on the
        // world's thread.
        timer.completeOnTimeout(null, GUARD_DURATION_MS, TimeUnit.MILLISECONDS).thenRunAsync(() -> {
            // Removing the entry both fetches the armed list and clears the armed mark, so the
            // projectile may be guarded again afterwards.
            List<Ref<EntityStore>> refs = PROTECTED_BY_PROJECTILE.remove(projectileRef);
            disarm(store, refs != null ? refs : snapshot);
        }, world);
    }

    /**
     * Works on the store directly and removes Invulnerable only from refs that still belong to
     * this store, are still players and still have the component; lookup or removal errors skip
     * that ref rather than stopping the loop.
     */
    private void disarm(
            @Nonnull Store<EntityStore> store,
            @Nonnull List<Ref<EntityStore>> armedRefs
    ) {
        for (Ref<EntityStore> ref : armedRefs) {
            if (!isResolvableRef(store, ref)) {
                continue;
            }

            if (getPlayerComponent(store, ref) == null) {
                continue;
            }

            if (getInvulnerableComponent(store, ref) == null) {
                continue;
            }

            try {
                store.tryRemoveComponent(ref, Invulnerable.getComponentType());
            } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            }
        }
    }

    /**
     * Any missing link from store to external data to world to config counts as PvP on, which
     * makes arm protect only the owner.
     */
    private boolean isPvpEnabled(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null) {
            return true;
        }

        World world = store.getExternalData().getWorld();
        if (world == null) {
            return true;
        }

        WorldConfig config = world.getWorldConfig();
        return config == null || config.isPvpEnabled();
    }

    /**
     * Checks the context's entity, then its owning entity, then its target, and returns the first
     * that looks like a projectile, or null.
     */
    private Ref<EntityStore> resolveProjectileRef(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context
    ) {
        Ref<EntityStore> entityRef = context.getEntity();
        if (isProjectileRef(commandBuffer, entityRef)) {
            return entityRef;
        }

        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isProjectileRef(commandBuffer, owningRef)) {
            return owningRef;
        }

        Ref<EntityStore> targetRef = context.getTargetEntity();
        if (isProjectileRef(commandBuffer, targetRef)) {
            return targetRef;
        }

        return null;
    }

    /**
     * Prefers the context's owning entity when it is a player; otherwise finds the creator UUID
     * from the physics provider, falls back to reading ProjectileComponent, and returns the world
     * entity for that UUID only if it is a player.
     */
    private Ref<EntityStore> resolveOwnerRef(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context,
            @Nonnull Ref<EntityStore> projectileRef
    ) {
        Ref<EntityStore> ownerRef = context.getOwningEntity();
        if (isPlayerRef(commandBuffer, ownerRef)) {
            return ownerRef;
        }

        if (commandBuffer.getStore() == null
                || commandBuffer.getStore().getExternalData() == null
                || commandBuffer.getStore().getExternalData().getWorld() == null) {
            return null;
        }

        StandardPhysicsProvider physicsProvider = commandBuffer.getComponent(
                projectileRef,
                ProjectileModule.get().getStandardPhysicsProviderComponentType()
        );

        UUID creatorUuid = physicsProvider == null ? null : physicsProvider.getCreatorUuid();

        if (creatorUuid == null) {
            creatorUuid = resolveCreatorUuidFromProjectileComponent(commandBuffer, projectileRef);
            if (creatorUuid == null) {
                return null;
            }
        }

        Ref<EntityStore> creatorRef = commandBuffer.getStore()
                .getExternalData()
                .getWorld()
                .getEntityRef(creatorUuid);

        if (isPlayerRef(commandBuffer, creatorRef)) {
            return creatorRef;
        }

        return null;
    }

    /**
     * Reads the creatorUuid field of ProjectileComponent by reflection; any failure, such as the
     * field not existing or access being refused, yields null.
     */
    private UUID resolveCreatorUuidFromProjectileComponent(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> projectileRef
    ) {
        ProjectileComponent projectileComponent = commandBuffer.getComponent(
                projectileRef,
                ProjectileComponent.getComponentType()
        );

        if (projectileComponent == null) {
            return null;
        }

        try {
            Field field = projectileCreatorUuidField;
            if (field == null) {
                field = ProjectileComponent.class.getDeclaredField("creatorUuid");
                field.setAccessible(true);
                projectileCreatorUuidField = field;
            }

            Object value = field.get(projectileComponent);
            // A missing or non-UUID value is treated the same as no creator.
            return value instanceof UUID ? (UUID) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts null or invalid refs, which are ignored; only players without Invulnerable are
     * changed and recorded, so disarm never strips invulnerability it did not grant.
     */
    private void addInvulnerableIfNeeded(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref,
            @Nonnull List<Ref<EntityStore>> added
    ) {
        if (!isPlayerRef(commandBuffer, ref)) {
            return;
        }

        if (commandBuffer.getComponent(ref, Invulnerable.getComponentType()) != null) {
            return;
        }

        commandBuffer.addComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
        added.add(ref);
    }

    private boolean isPlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        return ref != null
                && ref.isValid()
                && commandBuffer.getComponent(ref, Player.getComponentType()) != null;
    }

    /**
     * Players are excluded first so an interaction run by a player is never mistaken for a
     * projectile; any one of the three projectile component types is enough.
     */
    private boolean isProjectileRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return false;
        }

        if (commandBuffer.getComponent(ref, Player.getComponentType()) != null) {
            return false;
        }

        return commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
    }

    /**
     * Uses the centre of the target block when there is one, for example block (10, 64, -3) gives
     * (10.5, 64.5, -2.5); otherwise the projectile's position, then the context entity's position,
     * else null.
     */
    private Vector3d resolveImpactCenter(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context,
            @Nonnull Ref<EntityStore> projectileRef
    ) {
        BlockPosition targetBlock = context.getTargetBlock();
        if (targetBlock != null) {
            return new Vector3d(targetBlock.x + 0.5D, targetBlock.y + 0.5D, targetBlock.z + 0.5D);
        }

        TransformComponent projectileTransform = commandBuffer.getComponent(
                projectileRef,
                EntityModule.get().getTransformComponentType()
        );

        if (projectileTransform != null && projectileTransform.getPosition() != null) {
            // Copies the position so the center does not follow later changes to the transform's
            // vector.
            return new Vector3d(projectileTransform.getPosition());
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef != null && entityRef.isValid()) {
            TransformComponent transform = commandBuffer.getComponent(
                    entityRef,
                    EntityModule.get().getTransformComponentType()
            );
            if (transform != null && transform.getPosition() != null) {
                return new Vector3d(transform.getPosition());
            }
        }

        return null;
    }

    /**
     * A ref from another store, or one invalidated after the guard was armed, is skipped by
     * disarm.
     */
    private boolean isResolvableRef(@Nonnull Store<EntityStore> store, Ref<EntityStore> ref) {
        return ref != null && ref.isValid() && ref.getStore() == store;
    }

    /**
     * Returns null instead of throwing when the ref's entity index or store state no longer allows
     * the lookup; the same holds for the Invulnerable lookup below.
     */
    private Player getPlayerComponent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        try {
            return store.getComponent(ref, Player.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    private Invulnerable getInvulnerableComponent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        try {
            return store.getComponent(ref, Invulnerable.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }
}
