package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Homing for the Alt Mjolnir throw. MjolnirThrowHomingEnableAlt arms the thrower; a projectile
 * marked for an armed owner homes on its target like the plain throw. Each hit chains it on to
 * the nearest target it has not hit yet; with none left the hammer flies back to its owner, who
 * catches it on arrival through MjolnirCatchAlt. A miss leaves the hammer waiting where it landed
 * until the owner recalls it (forceReturnToOwner). Wind projectiles home and chain too, but are
 * never waited on, recalled or caught. All state is static and shared by every store that ticks;
 * each store only moves its own projectiles.
 */
final class MjolnirThrowHomingServiceAlt {
    /**
     * A returning hammer within this distance of its owner's middle is caught.
     */
    private static final double CATCH_DISTANCE = 1.75D;
    /**
     * A hammer that has not reached its owner this long after its return began is caught anyway,
     * so a hammer stuck behind blocks still comes back.
     */
    private static final long RETURN_TIMEOUT_MS = 5_000L;
    private static final double RETURN_TURN_BLEND = 0.6D;
    private static final double RETURN_SPEED = 20.0D;
    private static final String WIND_ID_PART = "Mjolnir_Wind";

    private enum HomingState {
        HOMING,
        WAITING,
        RETURNING
    }

    private static final MjolnirThrowHomingService.ArmedOwners ARMED_OWNERS = new MjolnirThrowHomingService.ArmedOwners();
    private static final Map<Ref<EntityStore>, AltProjectile> HOMING_PROJECTILES = new ConcurrentHashMap<>();

    private MjolnirThrowHomingServiceAlt() {
    }

    /**
     * Arms Alt homing for the owner's next projectiles. A null UUID or an invalid owner ref arms
     * nothing; a target that is not a valid homing target is ignored.
     */
    static void enableFor(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> targetRef) {
        ARMED_OWNERS.arm(ownerUuid, ownerRef, targetRef);
    }

    /**
     * Starts homing for a projectile of an armed owner. projectileId is the projectile config id
     * or asset name, only used to tell wind projectiles apart; it may be null. The ref may not be
     * valid yet. Marking the same projectile again keeps its state and only fills in a missing id.
     * The owner's current call token is remembered, so a recall only turns this throw's call slot
     * into the calling item.
     */
    static void markProjectile(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef,
                               @Nullable Ref<EntityStore> projectileRef, @Nullable String projectileId) {
        if (ownerUuid == null || projectileRef == null) {
            return;
        }
        AltProjectile existing = HOMING_PROJECTILES.get(projectileRef);
        if (existing != null) {
            if (existing.projectileId == null) {
                existing.projectileId = projectileId;
            }
            return;
        }
        MjolnirThrowHomingService.ArmedOwner armed = ARMED_OWNERS.get(ownerUuid);
        if (armed == null) {
            return;
        }

        Ref<EntityStore> resolvedOwnerRef = ownerRef != null ? ownerRef : armed.ownerRef;
        long callToken = resolvedOwnerRef != null && resolvedOwnerRef.isValid()
                ? MjolnirCallNEW.getCurrentCallToken(resolvedOwnerRef.getStore(), resolvedOwnerRef)
                : 0L;
        HOMING_PROJECTILES.putIfAbsent(projectileRef, new AltProjectile(
                ownerUuid, resolvedOwnerRef, armed.targetRef, projectileId, System.currentTimeMillis(), callToken));
    }

    /**
     * Ends the owner's pending homing. When no hammer of the owner is out any more, the throw is
     * lost, so the hammer is given back at once through the Alt catch.
     */
    static void tripSafetyFuse(@Nullable UUID ownerUuid, @Nullable String reason) {
        if (ownerUuid == null) {
            return;
        }
        MjolnirThrowHomingService.ArmedOwner armed = ARMED_OWNERS.remove(ownerUuid);
        if (hasTrackedHammer(ownerUuid)) {
            return;
        }

        Ref<EntityStore> ownerRef = armed == null ? null : armed.ownerRef;
        if (ownerRef == null || !ownerRef.isValid()) {
            System.out.println("[Mjolnir] Alt homing fuse tripped for " + ownerUuid + " (" + reason + "), owner not found.");
            return;
        }
        System.out.println("[Mjolnir] Alt homing fuse tripped for " + ownerUuid + " (" + reason + "), returning the hammer.");
        MjolnirCatchAlt.restoreToOwner(ownerRef.getStore(), ownerRef);
    }

    /**
     * A hit on a homing projectile chains it on to the nearest target it has not hit yet. With
     * none in range a hammer starts back to its owner and a wind projectile stops homing. Hits
     * while waiting or returning change nothing.
     */
    static void handleProjectileHit(@Nonnull InteractionContext context) {
        Ref<EntityStore> projectileRef = resolveTrackedProjectile(context);
        AltProjectile projectile = projectileRef == null ? null : HOMING_PROJECTILES.get(projectileRef);
        if (projectile == null || projectile.state != HomingState.HOMING || !projectileRef.isValid()) {
            return;
        }

        Ref<EntityStore> hitTarget = context.getTargetEntity();
        if (hitTarget != null) {
            projectile.hitTargets.add(hitTarget);
        }

        Store<EntityStore> store = projectileRef.getStore();
        Vector3d position = MjolnirThrowHomingService.getPosition(store, projectileRef);
        Ref<EntityStore> nextTarget = position == null
                ? null
                : MjolnirThrowHomingService.findNearestTarget(store, projectileRef, projectile.ownerRef, position, null, projectile.hitTargets);
        projectile.targetRef = nextTarget;
        if (nextTarget != null) {
            return;
        }

        if (projectile.isWind()) {
            HOMING_PROJECTILES.remove(projectileRef, projectile);
        } else {
            projectile.startReturning(System.currentTimeMillis());
        }
    }

    /**
     * Returns true only when a homing hammer missed: it is stopped and left waiting for its
     * owner's recall. Wind projectiles, projectiles that are not tracked, and ones already waiting
     * or returning give false.
     */
    static boolean handleProjectileMiss(@Nonnull InteractionContext context) {
        Ref<EntityStore> projectileRef = resolveTrackedProjectile(context);
        AltProjectile projectile = projectileRef == null ? null : HOMING_PROJECTILES.get(projectileRef);
        if (projectile == null || projectile.isWind() || projectile.state != HomingState.HOMING) {
            return false;
        }

        projectile.state = HomingState.WAITING;
        projectile.targetRef = null;
        if (projectileRef.isValid()) {
            stopProjectile(projectileRef.getStore(), projectileRef);
        }
        return true;
    }

    /**
     * True when the owner has a live hammer in the owner's own store, whether homing, waiting or
     * already returning.
     */
    static boolean hasReturnableProjectile(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef) {
        if (ownerUuid == null || ownerRef == null || !ownerRef.isValid()) {
            return false;
        }
        for (Map.Entry<Ref<EntityStore>, AltProjectile> entry : HOMING_PROJECTILES.entrySet()) {
            if (isReturnable(entry.getKey(), entry.getValue(), ownerUuid, ownerRef.getStore())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends every returnable hammer of the owner back to them and plays the call pose. The call
     * slot of that throw becomes the calling item while it flies. Returns false when the owner has
     * no hammer out.
     */
    static boolean forceReturnToOwner(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef) {
        if (ownerUuid == null || ownerRef == null || !ownerRef.isValid()) {
            return false;
        }

        Store<EntityStore> store = ownerRef.getStore();
        long now = System.currentTimeMillis();
        boolean anyReturning = false;
        long callToken = 0L;
        for (Map.Entry<Ref<EntityStore>, AltProjectile> entry : HOMING_PROJECTILES.entrySet()) {
            AltProjectile projectile = entry.getValue();
            if (!isReturnable(entry.getKey(), projectile, ownerUuid, store)) {
                continue;
            }
            projectile.ownerRef = ownerRef;
            if (projectile.state != HomingState.RETURNING) {
                projectile.startReturning(now);
            }
            wakeProjectile(store, entry.getKey());
            anyReturning = true;
            if (projectile.callToken > 0L) {
                callToken = projectile.callToken;
            }
        }
        if (!anyReturning) {
            return false;
        }

        World world = store.getExternalData() == null ? null : store.getExternalData().getWorld();
        MjolnirCallNEW.playCallPoseAnimation(world, store, ownerRef);
        if (MjolnirCallSlotTracker.matchesToken(store, ownerRef, callToken)) {
            MjolnirCallNEW.replaceMarkedCallSlotWithCalling(store, ownerRef);
        }
        return true;
    }

    static void tickStore(@Nullable Store<EntityStore> store) {
        if (store == null || HOMING_PROJECTILES.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        HOMING_PROJECTILES.entrySet().removeIf(entry -> !tickProjectile(store, entry.getKey(), entry.getValue(), now));
    }

    /**
     * Returns false when the projectile is to be dropped from tracking.
     */
    private static boolean tickProjectile(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef,
                                          @Nonnull AltProjectile projectile, long now) {
        if (!projectileRef.isValid()) {
            return now - projectile.markedAtMs <= MjolnirThrowHomingService.SPAWN_GRACE_MS;
        }
        // Projectiles of other stores are left for their own store's tick.
        if (projectileRef.getStore() != store) {
            return true;
        }

        return switch (projectile.state) {
            case HOMING -> tickHoming(store, projectileRef, projectile, now);
            case WAITING -> true;
            case RETURNING -> tickReturning(store, projectileRef, projectile, now);
        };
    }

    /**
     * A homing projectile that found nothing to hit in time turns back (a hammer) or is dropped
     * (wind).
     */
    private static boolean tickHoming(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef,
                                      @Nonnull AltProjectile projectile, long now) {
        if (now - projectile.markedAtMs > MjolnirThrowHomingService.MAX_HOMING_MS) {
            if (projectile.isWind()) {
                return false;
            }
            projectile.startReturning(now);
            return true;
        }

        if (!MjolnirThrowHomingService.isHomingTarget(store, projectile.targetRef, projectile.ownerRef)
                || projectile.hitTargets.contains(projectile.targetRef)) {
            Vector3d position = MjolnirThrowHomingService.getPosition(store, projectileRef);
            projectile.targetRef = position == null
                    ? null
                    : MjolnirThrowHomingService.findNearestTarget(store, projectileRef, projectile.ownerRef, position,
                            MjolnirThrowHomingService.getHeading(store, projectileRef), projectile.hitTargets);
        }
        if (projectile.targetRef == null) {
            return true;
        }

        Vector3d aimPoint = MjolnirThrowHomingService.getAimPoint(store, projectile.targetRef);
        if (aimPoint != null) {
            MjolnirThrowHomingService.steerToward(store, projectileRef, aimPoint,
                    MjolnirThrowHomingService.TURN_BLEND, MjolnirThrowHomingService.MIN_HOMING_SPEED);
        }
        return true;
    }

    /**
     * Steers the hammer to its owner and hands it over once it is close or its return timed out.
     * While the owner is not in this store the hammer is left where it is.
     */
    private static boolean tickReturning(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef,
                                         @Nonnull AltProjectile projectile, long now) {
        Ref<EntityStore> ownerRef = resolveOwnerRef(store, projectile);
        if (ownerRef == null) {
            return true;
        }

        Vector3d position = MjolnirThrowHomingService.getPosition(store, projectileRef);
        Vector3d ownerAimPoint = MjolnirThrowHomingService.getAimPoint(store, ownerRef);
        if (position == null || ownerAimPoint == null) {
            return true;
        }

        if (position.distanceSquared(ownerAimPoint) <= CATCH_DISTANCE * CATCH_DISTANCE
                || now - projectile.returnStartedMs > RETURN_TIMEOUT_MS) {
            catchProjectile(store, ownerRef, projectileRef, projectile);
            return false;
        }

        MjolnirThrowHomingService.steerToward(store, projectileRef, ownerAimPoint, RETURN_TURN_BLEND, RETURN_SPEED);
        return true;
    }

    /**
     * Gives the hammer back and removes the projectile through MjolnirCatchAlt, then drops the
     * call slot mark of this throw.
     */
    private static void catchProjectile(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ownerRef,
                                        @Nonnull Ref<EntityStore> projectileRef, @Nonnull AltProjectile projectile) {
        MjolnirCatchAlt.restoreToOwnerAndRemoveProjectiles(store, ownerRef, List.of(projectileRef));
        if (MjolnirCallSlotTracker.matchesToken(store, ownerRef, projectile.callToken)) {
            MjolnirCallSlotTracker.clear(store, ownerRef);
        }
    }

    /**
     * The stored owner ref is used while it is valid in this store; otherwise the owner is looked
     * up again by UUID in this store's world.
     */
    @Nullable
    private static Ref<EntityStore> resolveOwnerRef(@Nonnull Store<EntityStore> store, @Nonnull AltProjectile projectile) {
        Ref<EntityStore> ownerRef = projectile.ownerRef;
        if (ownerRef != null && ownerRef.isValid() && ownerRef.getStore() == store) {
            return ownerRef;
        }
        World world = store.getExternalData() == null ? null : store.getExternalData().getWorld();
        ownerRef = world == null ? null : world.getEntityRef(projectile.ownerUuid);
        if (ownerRef == null || !ownerRef.isValid() || ownerRef.getStore() != store) {
            return null;
        }
        projectile.ownerRef = ownerRef;
        return ownerRef;
    }

    private static boolean isReturnable(@Nonnull Ref<EntityStore> projectileRef, @Nonnull AltProjectile projectile,
                                        @Nonnull UUID ownerUuid, @Nullable Store<EntityStore> ownerStore) {
        return ownerUuid.equals(projectile.ownerUuid)
                && !projectile.isWind()
                && projectileRef.isValid()
                && projectileRef.getStore() == ownerStore;
    }

    /**
     * True while a hammer of the owner is tracked and alive, or was marked too recently to be
     * valid yet.
     */
    private static boolean hasTrackedHammer(@Nonnull UUID ownerUuid) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Ref<EntityStore>, AltProjectile> entry : HOMING_PROJECTILES.entrySet()) {
            AltProjectile projectile = entry.getValue();
            if (!ownerUuid.equals(projectile.ownerUuid) || projectile.isWind()) {
                continue;
            }
            if (entry.getKey().isValid() || now - projectile.markedAtMs <= MjolnirThrowHomingService.SPAWN_GRACE_MS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The projectile is the context entity or, failing that, the owning entity; only a tracked
     * one counts.
     */
    @Nullable
    private static Ref<EntityStore> resolveTrackedProjectile(@Nonnull InteractionContext context) {
        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef != null && HOMING_PROJECTILES.containsKey(entityRef)) {
            return entityRef;
        }
        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (owningRef != null && HOMING_PROJECTILES.containsKey(owningRef)) {
            return owningRef;
        }
        return null;
    }

    /**
     * Zeroes the velocity and its physics copy, so the hammer stays where it landed.
     */
    private static void stopProjectile(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef) {
        Velocity velocity = store.getComponent(projectileRef, EntityModule.get().getVelocityComponentType());
        if (velocity != null) {
            velocity.set(0.0D, 0.0D, 0.0D);
        }
        StandardPhysicsProvider physics = store.getComponent(projectileRef, ProjectileModule.get().getStandardPhysicsProviderComponentType());
        if (physics != null && physics.getVelocity() != null) {
            physics.getVelocity().set(0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Lifts a resting hammer off the ground, so its physics moves it again when it is steered.
     */
    private static void wakeProjectile(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef) {
        StandardPhysicsProvider physics = store.getComponent(projectileRef, ProjectileModule.get().getStandardPhysicsProviderComponentType());
        if (physics != null) {
            physics.setState(StandardPhysicsProvider.STATE.ACTIVE);
            physics.setOnGround(false);
        }
    }

    /**
     * Changed by the tick of the store that holds the projectile and by the hit, miss and recall
     * calls made from that store's interactions.
     */
    private static final class AltProjectile {
        private final UUID ownerUuid;
        @Nullable
        private Ref<EntityStore> ownerRef;
        @Nullable
        private Ref<EntityStore> targetRef;
        @Nullable
        private String projectileId;
        private final long markedAtMs;
        private final long callToken;
        private final Set<Ref<EntityStore>> hitTargets = ConcurrentHashMap.newKeySet();
        private HomingState state = HomingState.HOMING;
        private long returnStartedMs;

        private AltProjectile(UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> targetRef,
                              @Nullable String projectileId, long markedAtMs, long callToken) {
            this.ownerUuid = ownerUuid;
            this.ownerRef = ownerRef;
            this.targetRef = targetRef;
            this.projectileId = projectileId;
            this.markedAtMs = markedAtMs;
            this.callToken = callToken;
        }

        private boolean isWind() {
            return projectileId != null && projectileId.contains(WIND_ID_PART);
        }

        private void startReturning(long now) {
            state = HomingState.RETURNING;
            targetRef = null;
            returnStartedMs = now;
        }
    }
}
