/*
 * Marks the projectile a player has just thrown so the homing service can track it. On its first
 * run the interaction works out the throwing player and then the projectile, and passes both to
 * MjolnirThrowHomingService.markProjectile. When RemoveDelayConfig is set, it first registers a
 * remove-delay override with MjolnirSafeRemoveProjectile. The owner comes from the owning entity,
 * or else from the context entity. The projectile is tried as the context entity, then the owning
 * entity, then the nearest match from a scan around the owner. If no projectile is found for a
 * known owner, the homing service's safety fuse is tripped for that owner.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MjolnirThrowHomingMarkProjectile extends SimpleInstantInteraction {
    private static final boolean DEBUG = false;
    private static final String LOG_PREFIX = "[MjolnirHomingDebug] ";
    /**
     * Radius of the cylinder scanned around the owner when neither context ref qualifies as the
     * projectile.
     */
    private static final double FALLBACK_SCAN_RANGE = 6.0;
    /**
     * Height of that scan cylinder, so steep upward or downward throws can still be caught.
     */
    private static final double FALLBACK_SCAN_HEIGHT = 18.0;
    /**
     * Candidates found by the scan must move at least this fast, which filters out projectiles
     * that are resting or nearly stopped.
     */
    private static final double FALLBACK_MIN_SPEED = 8.0;

    /**
     * Extends the SimpleInstantInteraction codec with an optional string key, RemoveDelayConfig.
     * When a child asset leaves the key unset, it takes the value from its parent.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingMarkProjectile> CODEC =
            BuilderCodec.<MjolnirThrowHomingMarkProjectile>builder(
                            MjolnirThrowHomingMarkProjectile.class,
                            MjolnirThrowHomingMarkProjectile::new,
                            SimpleInstantInteraction.CODEC)
                    .appendInherited(
                            new KeyedCodec<>("RemoveDelayConfig", Codec.STRING),
                            (interaction, value) -> interaction.removeDelayConfig = value,
                            interaction -> interaction.removeDelayConfig,
                            (interaction, parent) -> interaction.removeDelayConfig = parent.removeDelayConfig)
                    .add()
                    .documentation("")
                    .build();

    /**
     * A null or empty value means no remove-delay override is registered for the marked
     * projectile.
     */
    protected String removeDelayConfig;

    /**
     * The owner must be resolved before the projectile, because every projectile check compares
     * the candidate's creator UUID with the owner's UUID. An unresolved owner returns with no side
     * effects.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        final CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        final Ref<EntityStore> entityRef = context.getEntity();
        final Ref<EntityStore> owningRef = context.getOwningEntity();
        debug("MarkProjectile firstRun | type=" + type + " | entityRef=" + refToString(entityRef) + " | owningRef=" + refToString(owningRef));

        final ResolvedOwner owner = resolveOwner(commandBuffer, context);
        if (owner == null || owner.ownerUuid == null) {
            debug("Owner unresolved. Skipping mark.");
            return;
        }

        debug("Owner resolved | ownerUuid=" + owner.ownerUuid + " | ownerRef=" + refToString(owner.ownerRef));
        final Ref<EntityStore> projectileRef = resolveProjectileRef(commandBuffer, context, owner.ownerRef, owner.ownerUuid);
        // The fuse is tripped only when the owner is known, so the homing service can react for
        // that player. A failure to resolve the owner never reaches this branch.
        if (projectileRef == null || !projectileRef.isValid()) {
            debug("Projectile unresolved/invalid. Skipping mark.");
            MjolnirThrowHomingService.tripSafetyFuse(owner.ownerUuid, "mark interaction could not resolve projectile");
            return;
        }

        debug("Projectile resolved | projectileRef=" + refToString(projectileRef));
        // The override is registered before markProjectile, so the projectile already carries its
        // removal delay when the homing service starts tracking it.
        if (removeDelayConfig != null && !removeDelayConfig.isEmpty()) {
            MjolnirSafeRemoveProjectile.registerSpawnDelayOverride(commandBuffer, projectileRef, removeDelayConfig);
            debug("Applied remove delay override from mark | config=" + removeDelayConfig + " | projectileRef=" + refToString(projectileRef));
        }
        MjolnirThrowHomingService.markProjectile(owner.ownerUuid, owner.ownerRef, projectileRef);
    }

    /**
     * Returns the UUID together with whichever ref actually held a Player component, with the
     * owning entity taking priority. The UUID from MjolnirPlayerRefs may still be null, and
     * firstRun checks for that. Returns null when neither ref is a valid player.
     */
    private ResolvedOwner resolveOwner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context) {
        final Ref<EntityStore> owningRef = context.getOwningEntity();
        final Player owningPlayer = getPlayerFromRef(commandBuffer, owningRef);
        if (owningPlayer != null) {
            final UUID ownerUuid = MjolnirPlayerRefs.getUuid(owningPlayer);
            return new ResolvedOwner(ownerUuid, owningRef);
        }

        final Ref<EntityStore> entityRef = context.getEntity();
        final Player entityPlayer = getPlayerFromRef(commandBuffer, entityRef);
        if (entityPlayer != null) {
            final UUID ownerUuid = MjolnirPlayerRefs.getUuid(entityPlayer);
            return new ResolvedOwner(ownerUuid, entityRef);
        }

        return null;
    }

    /**
     * Each context ref must pass three checks in order: it carries a StandardPhysicsProvider, it
     * was created by the owner, and it looks like a moving projectile rather than the owner or
     * another player. The checks use && and stop at the first failure, so later checks and their
     * debug output are skipped. The first ref that passes is returned.
     */
    private Ref<EntityStore> resolveProjectileRef(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context,
            Ref<EntityStore> ownerRef,
            UUID ownerUuid) {
        final Ref<EntityStore> entityRef = context.getEntity();
        debug("Trying entityRef as projectile: " + refToString(entityRef));
        debugVelocity(commandBuffer, entityRef, "entityRef");
        if (isConfigProjectile(commandBuffer, entityRef)
                && isOwnedByOwner(commandBuffer, entityRef, ownerUuid)
                && isLikelyProjectile(commandBuffer, entityRef, ownerRef)) {
            debug("Accepted entityRef as projectile.");
            return entityRef;
        }

        final Ref<EntityStore> owningRef = context.getOwningEntity();
        debug("Trying owningRef as projectile: " + refToString(owningRef));
        debugVelocity(commandBuffer, owningRef, "owningRef");
        if (isConfigProjectile(commandBuffer, owningRef)
                && isOwnedByOwner(commandBuffer, owningRef, ownerUuid)
                && isLikelyProjectile(commandBuffer, owningRef, ownerRef)) {
            debug("Accepted owningRef as projectile.");
            return owningRef;
        }

        // Neither context ref qualified: scan around the owner, first for config projectiles, then any projectile.
        Ref<EntityStore> nearbyRef = findNearbyProjectileForOwner(commandBuffer, ownerRef, ownerUuid, true);
        if (nearbyRef != null) {
            debug("Accepted nearby config fallback projectile: " + refToString(nearbyRef));
            return nearbyRef;
        }

        // The second pass drops the configOnly filter but still runs isOwnedByOwner, so candidates
        // still need a StandardPhysicsProvider whose creator matches the owner.
        nearbyRef = findNearbyProjectileForOwner(commandBuffer, ownerRef, ownerUuid, false);
        if (nearbyRef != null) {
            debug("Accepted nearby generic fallback projectile: " + refToString(nearbyRef));
            return nearbyRef;
        }

        debug("No likely projectile ref found in this interaction context (including fallback scan).");
        return null;
    }

    /**
     * Returns the qualifying projectile nearest to the owner inside the scan cylinder, or null. It
     * returns null early when the owner ref, its transform or position, the store, or the spatial
     * structure is missing.
     */
    private Ref<EntityStore> findNearbyProjectileForOwner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ownerRef,
            UUID ownerUuid,
            boolean configOnly) {
        if (ownerRef == null || !ownerRef.isValid()) {
            debug("Fallback scan skipped: ownerRef invalid.");
            return null;
        }
        final TransformComponent ownerTransform = commandBuffer.getComponent(ownerRef, EntityModule.get().getTransformComponentType());
        if (ownerTransform == null) {
            debug("Fallback scan skipped: owner transform missing.");
            return null;
        }
        if (ownerTransform.getPosition() == null) {
            debug("Fallback scan skipped: owner transform missing.");
            return null;
        }

        final Store<EntityStore> store = commandBuffer.getStore();
        if (store == null) {
            debug("Fallback scan skipped: store missing.");
            return null;
        }

        final SpatialResource<Ref<EntityStore>, EntityStore> spatial = store.getResource(
                EntityModule.get().getEntitySpatialResourceType());
        if (spatial == null || spatial.getSpatialStructure() == null) {
            debug("Fallback scan skipped: spatial structure missing.");
            return null;
        }

        final Vector3d ownerPos = ownerTransform.getPosition();
        // The list is a per-thread buffer shared with other spatial queries. It is cleared before
        // collecting so leftover refs from an earlier query are not scanned, and cleared again
        // afterwards.
        final List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
        refs.clear();
        // Collects every entity whose position falls inside a cylinder centred on the owner, with
        // radius FALLBACK_SCAN_RANGE and height FALLBACK_SCAN_HEIGHT.
        spatial.getSpatialStructure().collectCylinder(ownerPos, FALLBACK_SCAN_RANGE, FALLBACK_SCAN_HEIGHT, refs);

        double bestDistanceSq = Double.MAX_VALUE;
        Ref<EntityStore> bestRef = null;
        for (Ref<EntityStore> ref : refs) {
            if (configOnly && !isConfigProjectile(commandBuffer, ref)) {
                continue;
            }
            if (!isOwnedByOwner(commandBuffer, ref, ownerUuid)) {
                continue;
            }
            if (!isLikelyProjectile(commandBuffer, ref, ownerRef)) {
                continue;
            }

            // The speed test is applied only here, not in isLikelyProjectile. As a result, context
            // refs are accepted at any speed, but scanned refs must reach FALLBACK_MIN_SPEED.
            final Velocity velocity = commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
            if (velocity == null) {
                continue;
            }
            final Vector3d velocityVec = velocity.getVelocity();
            // For example, a velocity of (3, 4, 0) has length 5 and is skipped, while (6, 8, 0)
            // has length 10 and passes the threshold of 8. A null vector counts as speed 0.
            final double speed = velocityVec != null ? velocityVec.length() : 0.0;
            if (speed < FALLBACK_MIN_SPEED) {
                continue;
            }

            final TransformComponent transform = commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
            if (transform == null) {
                continue;
            }
            if (transform.getPosition() == null) {
                continue;
            }
            // Squared distances are compared, which gives the same ordering as true distance
            // without a square root. Because the test is a strict less-than, the earliest
            // collected ref wins a tie.
            final double distanceSq = ownerPos.distanceSquared(transform.getPosition());
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestRef = ref;
            }
        }
        refs.clear();
        if (bestRef != null) {
            debug("Fallback scan picked ref=" + refToString(bestRef) + " | distanceSq=" + bestDistanceSq + " | configOnly=" + configOnly);
        } else {
            debug("Fallback scan found no candidate | configOnly=" + configOnly);
        }
        return bestRef;
    }

    /**
     * An entity counts as a config projectile only if it carries a StandardPhysicsProvider
     * component. Null or invalid refs are rejected.
     */
    private boolean isConfigProjectile(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return false;
        }
        final StandardPhysicsProvider provider = commandBuffer.getComponent(
                ref,
                ProjectileModule.get().getStandardPhysicsProviderComponentType());
        return provider != null;
    }

    /**
     * Ownership is read from the StandardPhysicsProvider's creator UUID, so an entity without that
     * component is never treated as owned. A null owner UUID or a null creator UUID also yields
     * false.
     */
    private boolean isOwnedByOwner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref,
            UUID ownerUuid) {
        if (ownerUuid == null || ref == null || !ref.isValid()) {
            return false;
        }
        final StandardPhysicsProvider provider = commandBuffer.getComponent(
                ref,
                ProjectileModule.get().getStandardPhysicsProviderComponentType());
        if (provider == null) {
            return false;
        }
        final UUID creatorUuid = provider.getCreatorUuid();
        final boolean owned = creatorUuid != null && creatorUuid.equals(ownerUuid);
        if (!owned) {
            debug("isOwnedByOwner=false | ref=" + refToString(ref) + " | ownerUuid=" + ownerUuid + " | creatorUuid=" + creatorUuid);
        }
        return owned;
    }

    /**
     * Rejects the owner itself and any player. It then requires at least one of three projectile
     * markers, a transform, and a Velocity component. Speed is only logged here, so a stationary
     * entity that has a Velocity component still passes.
     */
    private boolean isLikelyProjectile(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref,
            Ref<EntityStore> ownerRef) {
        if (ref == null || !ref.isValid()) {
            debug("isLikelyProjectile=false (null/invalid) for ref=" + refToString(ref));
            return false;
        }
        if (ownerRef != null && ownerRef.isValid() && ownerRef.equals(ref)) {
            debug("isLikelyProjectile=false (same as ownerRef) for ref=" + refToString(ref));
            return false;
        }
        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player != null) {
            debug("isLikelyProjectile=false (is player) for ref=" + refToString(ref));
            return false;
        }
        // Any one of the two projectile component types or the physics provider is enough to count
        // as a marker.
        final boolean hasProjectileMarker =
                commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType()) != null
                        || commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
                        || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
        if (!hasProjectileMarker) {
            debug("isLikelyProjectile=false (missing projectile marker) for ref=" + refToString(ref));
            return false;
        }
        final TransformComponent transformComponent =
                commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
        if (transformComponent == null) {
            debug("isLikelyProjectile=false (no transform) for ref=" + refToString(ref));
            return false;
        }
        final Velocity velocityComponent =
                commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
        final boolean valid = velocityComponent != null;
        if (valid) {
            final Vector3d velocityVector = velocityComponent.getVelocity();
            final double speed = velocityVector != null ? velocityVector.length() : 0.0;
            debug("isLikelyProjectile=true for ref=" + refToString(ref) + " | velocity=" + velocityVector + " | speed=" + speed);
        } else {
            debug("isLikelyProjectile=false for ref=" + refToString(ref) + " | hasVelocity=false");
        }
        return valid;
    }

    /**
     * Returns null for a null or invalid ref instead of querying the command buffer, and otherwise
     * returns the Player component, which may itself be null.
     */
    private Player getPlayerFromRef(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Pairs the player's UUID with the specific ref it was read from, so the scan centre and the
     * self-exclusion check use the same entity that supplied the UUID.
     */
    private static final class ResolvedOwner {
        private final UUID ownerUuid;
        private final Ref<EntityStore> ownerRef;

        private ResolvedOwner(UUID ownerUuid, Ref<EntityStore> ownerRef) {
            this.ownerUuid = ownerUuid;
            this.ownerRef = ownerRef;
        }
    }

    /**
     * The body is empty, so no debug call produces output. The message strings passed to it are
     * still built at each call site.
     */
    private static void debug(String message) {
    }

    /**
     * Formats a ref for debug messages. Invalid refs get an "(invalid)" suffix, and any exception
     * from isValid or toString is turned into a fixed placeholder so logging cannot interrupt the
     * interaction.
     */
    private static String refToString(Ref<EntityStore> ref) {
        if (ref == null) {
            return "null";
        }
        try {
            return ref.isValid() ? ref.toString() : ref + "(invalid)";
        } catch (Exception ex) {
            return "ref(unknown)";
        }
    }

    /**
     * Only reports a ref's velocity and speed through debug. It has no effect on which ref is
     * chosen.
     */
    private static void debugVelocity(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref,
            String label) {
        if (ref == null || !ref.isValid()) {
            debug("Velocity " + label + " | ref invalid");
            return;
        }
        final Velocity velocity = commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
        if (velocity != null) {
            final Vector3d vector = velocity.getVelocity();
            final double speed = vector != null ? vector.length() : 0.0;
            debug("Velocity " + label + " | ref=" + refToString(ref) + " | vector=" + vector + " | speed=" + speed);
        } else {
            debug("Velocity " + label + " | ref=" + refToString(ref) + " | no Velocity component");
        }
    }
}
