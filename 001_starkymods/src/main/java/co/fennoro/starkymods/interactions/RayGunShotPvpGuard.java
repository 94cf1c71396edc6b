/*
 * Makes players near a projectile impact temporarily Invulnerable and removes that status about
 * 500 ms later. firstRun finds the projectile and arms it once. The player who created the
 * projectile is protected in any mode, and when the world's PvP is off, every player in an 8-block
 * cylinder around the impact is protected too. PROTECTED_BY_PROJECTILE maps each armed projectile
 * to the refs it made invulnerable. That shared map blocks re-arming the same projectile, stops a
 * second projectile from claiming an already protected player, and supplies the list to the timed
 * disarm. Disarm runs on the world's executor and strips Invulnerable only from refs that are
 * still valid players.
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

/**
 * Protects the shooting player on RayGun impacts, and nearby players too while PvP is OFF.
 *
 * Temporary protection window: 500ms.
 * Nearby context radius during protection window: 8 blocks (XZ) and 8 blocks (Y).
 * Uses spatial queries to apply Invulnerable to nearby player refs.
 */
public class RayGunShotPvpGuard extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<RayGunShotPvpGuard> CODEC = BuilderCodec.builder(
            RayGunShotPvpGuard.class,
            RayGunShotPvpGuard::new,
            SimpleInstantInteraction.CODEC
    ).documentation("Protect nearby players during RayGun impacts while PvP is OFF.").build();

    /**
     * Static and shared by all instances and threads. An entry exists only while a non-empty
     * protection list is pending disarm, and is removed by the timer task or at once when no world
     * is available to schedule it.
     */
    private static final ConcurrentMap<Ref<EntityStore>, List<Ref<EntityStore>>> PROTECTED_BY_PROJECTILE
            = new ConcurrentHashMap<>();
    /**
     * Caches the reflected field after the first lookup; volatile so other threads see it, and
     * concurrent first lookups just repeat the same work.
     */
    private static volatile Field projectileCreatorUuidField;
    private static final double PLAYER_GUARD_RADIUS = 8;
    private static final double PLAYER_GUARD_HEIGHT = 8;
    private static final long GUARD_DURATION_MS = 500L;

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Ref<EntityStore> projectileRef = resolveProjectileRef(commandBuffer, context);
        if (projectileRef == null || !projectileRef.isValid()) {
            return;
        }

        // A projectile already in the map is still within its window, so further impacts neither
        // stack nor extend protection.
        if (PROTECTED_BY_PROJECTILE.containsKey(projectileRef)) {
            return;
        }

        arm(commandBuffer, context, projectileRef);
    }

    private void arm(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                     @Nonnull InteractionContext context,
                     @Nonnull Ref<EntityStore> projectileRef) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null) {
            return;
        }

        List<Ref<EntityStore>> added = new ArrayList<>();
        Ref<EntityStore> ownerRef = resolveOwnerRef(commandBuffer, context, projectileRef);

        // The owner is tried first in every mode; an unresolved owner (null) is ignored inside
        // addInvulnerableIfNeeded.
        addInvulnerableIfNeeded(commandBuffer, ownerRef, added);

        // In PvP mode, always protect the thrower; in non-PvP mode, protect nearby players too.
        if (isPvpEnabled(commandBuffer)) {
            if (!added.isEmpty()) {
                PROTECTED_BY_PROJECTILE.put(projectileRef, added);
                scheduleDisarm(commandBuffer, projectileRef, added);
            }
            return;
        }

        // Without an impact point only the owner's protection, if any, is recorded and timed.
        Vector3d center = resolveImpactCenter(commandBuffer, context, projectileRef);
        if (center == null) {
            if (!added.isEmpty()) {
                PROTECTED_BY_PROJECTILE.put(projectileRef, added);
                scheduleDisarm(commandBuffer, projectileRef, added);
            }
            return;
        }

        // In non-PvP, also protect other nearby players.
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());
        if (spatial == null || spatial.getSpatialStructure() == null) {
            if (!added.isEmpty()) {
                PROTECTED_BY_PROJECTILE.put(projectileRef, added);
                scheduleDisarm(commandBuffer, projectileRef, added);
            }
            return;
        }

        List<Ref<EntityStore>> nearbyRefs = SpatialResource.getThreadLocalReferenceList();
        nearbyRefs.clear();
        // Collects all entity refs in the guard cylinder; non-players are filtered later by
        // addInvulnerableIfNeeded.
        spatial.getSpatialStructure().collectCylinder(center, PLAYER_GUARD_RADIUS, PLAYER_GUARD_HEIGHT, nearbyRefs);

        for (Ref<EntityStore> ref : nearbyRefs) {
            addInvulnerableIfNeeded(commandBuffer, ref, added);
        }
        // Cleared after use because the thread-local list is reused by other spatial queries on
        // this thread.
        nearbyRefs.clear();

        // An empty list records nothing and starts no timer, so the same projectile can try again
        // on a later impact.
        if (!added.isEmpty()) {
            PROTECTED_BY_PROJECTILE.put(projectileRef, added);
            scheduleDisarm(commandBuffer, projectileRef, added);
        }
    }

    private void scheduleDisarm(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> projectileRef,
                                @Nonnull List<Ref<EntityStore>> armedRefs) {
        Store<EntityStore> store = commandBuffer.getStore();
        // With no world to run the timer on, the entry is dropped immediately instead of being
        // left in the map.
        if (store == null || store.getExternalData() == null || store.getExternalData().getWorld() == null) {
            PROTECTED_BY_PROJECTILE.remove(projectileRef);
            return;
        }

        World world = store.getExternalData().getWorld();
        // Copied so the task still has the armed refs if the map entry is gone by the time it
        // runs.
        List<Ref<EntityStore>> snapshot = new ArrayList<>(armedRefs);
        CompletableFuture<Void> timer = new CompletableFuture<>();
        // The future completes with null after GUARD_DURATION_MS, and thenRunAsync hands the
        // cleanup to the world, passed here as the executor.
        timer.completeOnTimeout(null, GUARD_DURATION_MS, TimeUnit.MILLISECONDS)
                .thenRunAsync(() -> {
                    List<Ref<EntityStore>> refs = PROTECTED_BY_PROJECTILE.remove(projectileRef);
                    // The map's list is preferred because removing it also frees those players for
                    // other projectiles; the snapshot covers the case where the entry is already
                    // gone.
                    disarm(store, refs != null ? refs : snapshot);
                }, world);
    }

    private void disarm(@Nonnull Store<EntityStore> store, @Nonnull List<Ref<EntityStore>> armedRefs) {
        for (Ref<EntityStore> ref : armedRefs) {
            if (ref == null || !ref.isValid()) {
                continue;
            }

            // Only players are unarmed, matching addInvulnerableIfNeeded, which only arms players.
            if (store.getComponent(ref, Player.getComponentType()) == null) {
                continue;
            }

            if (store.getComponent(ref, Invulnerable.getComponentType()) != null) {
                // Works on the store directly rather than a command buffer, since this runs later
                // on the world executor outside the interaction.
                store.tryRemoveComponent(ref, Invulnerable.getComponentType());
            }
        }
    }

    private boolean isPvpEnabled(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null) {
            // A missing store, world or config counts as PvP on, which limits protection to the
            // owner.
            return true;
        }

        World world = store.getExternalData().getWorld();
        if (world == null) {
            return true;
        }

        WorldConfig config = world.getWorldConfig();
        return config == null || config.isPvpEnabled();
    }

    private Ref<EntityStore> resolveProjectileRef(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                  @Nonnull InteractionContext context) {
        // Pick the first of entity, owner and target that looks like a projectile.
        Ref<EntityStore> entityRef = context.getEntity();
        // Candidates are tried in the order entity, owning entity, target entity; the first that
        // passes isProjectileRef wins.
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

    private Ref<EntityStore> resolveOwnerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                             @Nonnull InteractionContext context,
                                             @Nonnull Ref<EntityStore> projectileRef) {
        Ref<EntityStore> ownerRef = context.getOwningEntity();
        // An owning entity that is a player is taken as the shooter without consulting the
        // projectile's components.
        if (isPlayerRef(commandBuffer, ownerRef)) {
            return ownerRef;
        }

        if (commandBuffer.getStore() == null || commandBuffer.getStore().getExternalData() == null
                || commandBuffer.getStore().getExternalData().getWorld() == null) {
            return null;
        }

        StandardPhysicsProvider providerComponent = commandBuffer.getComponent(
                projectileRef,
                ProjectileModule.get().getStandardPhysicsProviderComponentType()
        );

        // The creator UUID comes from the standard physics provider first, then from
        // ProjectileComponent by reflection.
        UUID creatorUuid = providerComponent == null ? null : providerComponent.getCreatorUuid();
        if (creatorUuid == null) {
            // Fall back to the creator UUID stored on ProjectileComponent.
            creatorUuid = resolveCreatorUuidFromProjectileComponent(commandBuffer, projectileRef);
            if (creatorUuid == null) {
                return null;
            }
        }

        // The UUID is turned back into a world ref, and the result is accepted only if that ref is
        // a player.
        Ref<EntityStore> creatorRef = commandBuffer.getStore().getExternalData().getWorld().getEntityRef(creatorUuid);
        if (isPlayerRef(commandBuffer, creatorRef)) {
            return creatorRef;
        }

        return null;
    }

    private UUID resolveCreatorUuidFromProjectileComponent(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                           @Nonnull Ref<EntityStore> projectileRef) {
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
                // Reads the declared field named "creatorUuid" reflectively, making it accessible
                // once and caching it for later calls.
                field = ProjectileComponent.class.getDeclaredField("creatorUuid");
                field.setAccessible(true);
                projectileCreatorUuidField = field;
            }

            Object value = field.get(projectileComponent);
            if (!(value instanceof UUID)) {
                return null;
            }
            return (UUID) value;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void addInvulnerableIfNeeded(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         Ref<EntityStore> ref,
                                         @Nonnull List<Ref<EntityStore>> added) {
        if (!isPlayerRef(commandBuffer, ref)) {
            return;
        }
        // Skips refs already in this projectile's list, such as the owner also found by the
        // spatial scan.
        if (added.contains(ref)) {
            return;
        }
        // Prevent thrower #2 from re-protecting a player already protected by thrower #1.
        if (isAlreadyProtectedByAnotherProjectile(ref)) {
            return;
        }

        // A player who is already invulnerable is left out of the list, so disarm never removes
        // protection this guard did not grant.
        if (commandBuffer.getComponent(ref, Invulnerable.getComponentType()) != null) {
            return;
        }

        // Added through the command buffer and recorded in the same step, keeping the list equal
        // to what this call applied.
        commandBuffer.addComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
        added.add(ref);
    }

    private boolean isAlreadyProtectedByAnotherProjectile(@Nonnull Ref<EntityStore> ref) {
        for (List<Ref<EntityStore>> refs : PROTECTED_BY_PROJECTILE.values()) {
            if (refs != null && refs.contains(ref)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        return ref != null && ref.isValid() && commandBuffer.getComponent(ref, Player.getComponentType()) != null;
    }

    private boolean isProjectileRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return false;
        }

        // A ref with a Player component is never treated as a projectile, even if it also carries
        // projectile components.
        if (commandBuffer.getComponent(ref, Player.getComponentType()) != null) {
            return false;
        }

        // Any one of the three projectile-related components is enough.
        return commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
    }

    private Vector3d resolveImpactCenter(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         @Nonnull InteractionContext context,
                                         @Nonnull Ref<EntityStore> projectileRef) {
        BlockPosition targetBlock = context.getTargetBlock();
        if (targetBlock != null) {
            return new Vector3d(targetBlock.x + 0.5, targetBlock.y + 0.5, targetBlock.z + 0.5);
        }

        // Prefer the projectile location over the context entity.
        TransformComponent projectileTransform = commandBuffer.getComponent(
                projectileRef,
                EntityModule.get().getTransformComponentType()
        );
        // The projectile's own position is used before the context entity's when there is no
        // target block.
        if (projectileTransform != null && projectileTransform.getPosition() != null) {
            return new Vector3d(projectileTransform.getPosition());
        }

        // Last fallback: the context entity's position, which may or may not be the projectile
        // itself.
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
}
