package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Homing for the plain Mjolnir throw. MjolnirThrowHomingEnable arms the thrower, optionally locked
 * on the entity it aimed at; a projectile marked for an armed owner is then steered every tick
 * toward its target by turning its Velocity. Without a lock, or once the target is gone, the
 * nearest living non-player entity ahead of the projectile becomes the target. All state is static
 * and shared by every store that ticks; each store only steers its own projectiles.
 *
 * <p>The static steering and targeting helpers are shared with MjolnirThrowHomingServiceAlt.
 */
final class MjolnirThrowHomingService {
    /**
     * An owner stays armed this long after the enable, so every projectile of that throw (marked
     * by the launch and again by the mark interaction) finds the arm.
     */
    private static final long ARM_WINDOW_MS = 3_000L;
    /**
     * A marked ref that is not valid yet (the command buffer has not added the entity) is kept
     * this long before it is dropped.
     */
    static final long SPAWN_GRACE_MS = 500L;
    /**
     * Steering stops this long after the mark, so a projectile that never reaches anything is
     * left to fly on.
     */
    static final long MAX_HOMING_MS = 6_000L;
    /**
     * Targets are searched in a cylinder of this radius and height around the projectile.
     */
    static final double ACQUIRE_RANGE = 12.0D;
    static final double ACQUIRE_HEIGHT = 8.0D;
    /**
     * Only candidates whose direction from the projectile has at least this cosine with its
     * heading count as ahead (about 70 degrees either side).
     */
    static final double ACQUIRE_MIN_COSINE = 0.35D;
    /**
     * Share of the direction to the target blended into the heading per tick; 1 would turn at
     * once.
     */
    static final double TURN_BLEND = 0.35D;
    /**
     * A steered projectile never moves slower than this, so a slowed one still reaches its target.
     */
    static final double MIN_HOMING_SPEED = 8.0D;
    /**
     * Entities are aimed at this far above their position, roughly their middle.
     */
    static final double AIM_HEIGHT = 1.0D;

    private static final ArmedOwners ARMED_OWNERS = new ArmedOwners();
    private static final Map<Ref<EntityStore>, HomingProjectile> HOMING_PROJECTILES = new ConcurrentHashMap<>();

    private MjolnirThrowHomingService() {
    }

    /**
     * Arms homing for the owner's next projectiles. A null UUID or an invalid owner ref arms
     * nothing. A target that is not a valid homing target is ignored, and the projectile then
     * picks its own.
     */
    static void enableFor(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> targetRef) {
        ARMED_OWNERS.arm(ownerUuid, ownerRef, targetRef);
    }

    /**
     * Starts homing for a projectile of an armed owner; a projectile of an owner that is not armed
     * just flies as launched. The ref may not be valid yet. Marking the same projectile again
     * keeps its running state.
     */
    static void markProjectile(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> projectileRef) {
        if (ownerUuid == null || projectileRef == null) {
            return;
        }
        ArmedOwner armed = ARMED_OWNERS.get(ownerUuid);
        if (armed == null) {
            return;
        }
        Ref<EntityStore> resolvedOwnerRef = ownerRef != null ? ownerRef : armed.ownerRef;
        HOMING_PROJECTILES.putIfAbsent(projectileRef,
                new HomingProjectile(resolvedOwnerRef, armed.targetRef, System.currentTimeMillis()));
    }

    /**
     * Ends the owner's pending homing, so no later projectile is steered for this throw.
     * Projectiles already homing keep going.
     */
    static void tripSafetyFuse(@Nullable UUID ownerUuid, @Nullable String reason) {
        if (ownerUuid == null) {
            return;
        }
        if (ARMED_OWNERS.remove(ownerUuid) != null) {
            System.out.println("[Mjolnir] Homing disarmed for " + ownerUuid + ": " + reason);
        }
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
                                          @Nonnull HomingProjectile homing, long now) {
        if (!projectileRef.isValid()) {
            return now - homing.markedAtMs <= SPAWN_GRACE_MS;
        }
        // Projectiles of other stores are left for their own store's tick.
        if (projectileRef.getStore() != store) {
            return true;
        }
        if (now - homing.markedAtMs > MAX_HOMING_MS) {
            return false;
        }

        if (!isHomingTarget(store, homing.targetRef, homing.ownerRef)) {
            Vector3d position = getPosition(store, projectileRef);
            homing.targetRef = position == null
                    ? null
                    : findNearestTarget(store, projectileRef, homing.ownerRef, position, getHeading(store, projectileRef), null);
        }
        if (homing.targetRef == null) {
            return true;
        }

        Vector3d aimPoint = getAimPoint(store, homing.targetRef);
        if (aimPoint != null) {
            steerToward(store, projectileRef, aimPoint, TURN_BLEND, MIN_HOMING_SPEED);
        }
        return true;
    }

    /**
     * Blends the direction to the point into the projectile's heading and writes the result back
     * to its Velocity at its current speed (at least minSpeed). The physics provider's copy of the
     * velocity is kept in step. Returns false when nothing could be steered.
     */
    static boolean steerToward(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef,
                               @Nonnull Vector3d targetPoint, double turnBlend, double minSpeed) {
        Vector3d position = getPosition(store, projectileRef);
        Velocity velocity = store.getComponent(projectileRef, EntityModule.get().getVelocityComponentType());
        if (position == null || velocity == null) {
            return false;
        }

        Vector3d toTarget = new Vector3d(targetPoint).sub(position);
        double distance = toTarget.length();
        if (distance < 1.0E-6D) {
            return false;
        }
        toTarget.div(distance);

        Vector3d current = velocity.getVelocity();
        double speed = current == null ? 0.0D : current.length();
        // A resting projectile has no heading, so it turns straight to the target.
        Vector3d heading = speed < 1.0E-6D ? new Vector3d(toTarget) : new Vector3d(current).div(speed);
        heading.lerp(toTarget, Math.max(0.0D, Math.min(1.0D, turnBlend)));
        if (heading.length() < 1.0E-6D) {
            heading.set(toTarget);
        }
        heading.normalize().mul(Math.max(speed, minSpeed));

        velocity.set(heading.x, heading.y, heading.z);
        StandardPhysicsProvider physics = store.getComponent(projectileRef, ProjectileModule.get().getStandardPhysicsProviderComponentType());
        if (physics != null && physics.getVelocity() != null && velocity.getVelocity() != null) {
            physics.getVelocity().set(velocity.getVelocity());
        }
        return true;
    }

    /**
     * Picks the nearest valid homing target in the search cylinder around the position. With a
     * heading, only candidates ahead of it count. Refs in excluded are skipped.
     */
    @Nullable
    static Ref<EntityStore> findNearestTarget(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef,
                                              @Nullable Ref<EntityStore> ownerRef, @Nonnull Vector3d position,
                                              @Nullable Vector3d heading, @Nullable Set<Ref<EntityStore>> excluded) {
        SpatialResource<Ref<EntityStore>, EntityStore> spatial = store.getResource(
                EntityModule.get().getEntitySpatialResourceType());
        if (spatial == null || spatial.getSpatialStructure() == null) {
            return null;
        }

        // The thread-local list is copied and cleared at once, so nothing else reading it sees
        // these refs.
        List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
        refs.clear();
        spatial.getSpatialStructure().collectCylinder(position, ACQUIRE_RANGE, ACQUIRE_HEIGHT, refs);
        List<Ref<EntityStore>> candidates = new ArrayList<>(refs);
        refs.clear();

        Ref<EntityStore> bestRef = null;
        double bestDistanceSq = Double.MAX_VALUE;
        for (Ref<EntityStore> candidate : candidates) {
            if (candidate == null || candidate.equals(projectileRef) || (excluded != null && excluded.contains(candidate))) {
                continue;
            }
            if (!isHomingTarget(store, candidate, ownerRef)) {
                continue;
            }
            Vector3d aimPoint = getAimPoint(store, candidate);
            if (aimPoint == null) {
                continue;
            }
            Vector3d toCandidate = new Vector3d(aimPoint).sub(position);
            double distanceSq = toCandidate.lengthSquared();
            if (heading != null && distanceSq > 1.0E-6D
                    && heading.dot(toCandidate) / Math.sqrt(distanceSq) < ACQUIRE_MIN_COSINE) {
                continue;
            }
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestRef = candidate;
            }
        }
        return bestRef;
    }

    /**
     * A homing target is a valid entity of this store with stats and health left that is neither
     * the owner, a player nor a projectile.
     */
    static boolean isHomingTarget(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref, @Nullable Ref<EntityStore> ownerRef) {
        if (store == null || ref == null || !ref.isValid() || ref.getStore() != store || ref.equals(ownerRef)) {
            return false;
        }
        if (store.getComponent(ref, Player.getComponentType()) != null
                || store.getComponent(ref, ProjectileComponent.getComponentType()) != null) {
            return false;
        }
        EntityStatMap statMap = store.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return false;
        }
        // An entity whose health cannot be read counts as alive.
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        return health == null || health.get() > 0.0f;
    }

    @Nullable
    static Vector3d getPosition(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        TransformComponent transform = store.getComponent(ref, EntityModule.get().getTransformComponentType());
        return transform == null || transform.getPosition() == null ? null : new Vector3d(transform.getPosition());
    }

    @Nullable
    static Vector3d getAimPoint(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        Vector3d position = getPosition(store, ref);
        return position == null ? null : position.add(0.0D, AIM_HEIGHT, 0.0D);
    }

    /**
     * The unit direction of the projectile's velocity, or null when it is not moving.
     */
    @Nullable
    static Vector3d getHeading(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef) {
        Velocity velocity = store.getComponent(projectileRef, EntityModule.get().getVelocityComponentType());
        Vector3d current = velocity == null ? null : velocity.getVelocity();
        if (current == null || current.length() < 1.0E-6D) {
            return null;
        }
        return new Vector3d(current).normalize();
    }

    /**
     * The owners armed for homing, each until its arm window runs out. The plain and the Alt
     * service keep one each.
     */
    static final class ArmedOwners {
        private final Map<UUID, ArmedOwner> owners = new ConcurrentHashMap<>();

        /**
         * A null UUID or an invalid owner ref arms nothing; a target that is not a valid homing
         * target is ignored.
         */
        void arm(@Nullable UUID ownerUuid, @Nullable Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> targetRef) {
            if (ownerUuid == null || ownerRef == null || !ownerRef.isValid()) {
                return;
            }
            Ref<EntityStore> lockedTarget = isHomingTarget(ownerRef.getStore(), targetRef, ownerRef) ? targetRef : null;
            owners.put(ownerUuid, new ArmedOwner(ownerRef, lockedTarget, System.currentTimeMillis() + ARM_WINDOW_MS));
        }

        @Nullable
        ArmedOwner get(@Nonnull UUID ownerUuid) {
            ArmedOwner armed = owners.get(ownerUuid);
            if (armed == null) {
                return null;
            }
            if (System.currentTimeMillis() > armed.expiresAtMs) {
                owners.remove(ownerUuid, armed);
                return null;
            }
            return armed;
        }

        @Nullable
        ArmedOwner remove(@Nonnull UUID ownerUuid) {
            return owners.remove(ownerUuid);
        }
    }

    static final class ArmedOwner {
        final Ref<EntityStore> ownerRef;
        @Nullable
        final Ref<EntityStore> targetRef;
        private final long expiresAtMs;

        private ArmedOwner(Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> targetRef, long expiresAtMs) {
            this.ownerRef = ownerRef;
            this.targetRef = targetRef;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Changed only by the tick of the store that holds the projectile.
     */
    private static final class HomingProjectile {
        @Nullable
        private final Ref<EntityStore> ownerRef;
        @Nullable
        private Ref<EntityStore> targetRef;
        private final long markedAtMs;

        private HomingProjectile(@Nullable Ref<EntityStore> ownerRef, @Nullable Ref<EntityStore> targetRef, long markedAtMs) {
            this.ownerRef = ownerRef;
            this.targetRef = targetRef;
            this.markedAtMs = markedAtMs;
        }
    }
}
