/*
 * Runs as an instant interaction that finds the player who owns the interaction and the projectile
 * entity it concerns, then hands both to MjolnirThrowHomingServiceAlt.markProjectile. The owner is
 * resolved first, because projectile checks compare each candidate's creator UUID with the owner's
 * UUID and exclude the owner's own entity. The projectile is searched for in a fixed order. First
 * the context entity is tried, then the owning entity, then a cylinder scan around the owner with
 * and without the physics-provider filter. If no projectile is found, the owner's safety fuse in
 * the service is tripped; otherwise an optional remove-delay override is registered and the
 * projectile is marked.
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

public class MjolnirThrowHomingMarkProjectileAlt extends SimpleInstantInteraction {

  private static final boolean DEBUG = false;
  private static final String LOG_PREFIX = "[MjolnirHomingDebug] ";
  /**
   * The fallback scan collects entities in a cylinder of this radius and height around the owner's
   * position. A candidate is kept only if its velocity vector length is at least
   * FALLBACK_MIN_SPEED.
   */
  private static final double FALLBACK_SCAN_RANGE = 6.0D;
  private static final double FALLBACK_SCAN_HEIGHT = 18.0D;
  private static final double FALLBACK_MIN_SPEED = 8.0D;

  /**
   * Extends the base instant-interaction codec with an optional RemoveDelayConfig string. When a
   * child asset omits the key, it takes the parent's value.
   */
  @Nonnull
  public static final BuilderCodec<MjolnirThrowHomingMarkProjectileAlt> CODEC =
      BuilderCodec.builder(MjolnirThrowHomingMarkProjectileAlt.class,
              MjolnirThrowHomingMarkProjectileAlt::new,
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
   * A null or empty value means no remove-delay override is registered for the marked projectile.
   */
  protected String removeDelayConfig;

  /**
   * Runs owner resolution, then projectile resolution, then optional override registration, then
   * marking. Each failure returns early, so markProjectile is only reached with a non-null owner
   * UUID and a valid projectile ref.
   */
  protected void firstRun(
      @Nonnull InteractionType type,
      @Nonnull InteractionContext context,
      @Nonnull CooldownHandler cooldownHandler) {
    CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
    Ref<EntityStore> entityRef = context.getEntity();
    Ref<EntityStore> owningRef = context.getOwningEntity();

    debug("MarkProjectile firstRun | type=" + type + " | entityRef=" + refToString(entityRef)
        + " | owningRef=" + refToString(owningRef));

    ResolvedOwner owner = resolveOwner(commandBuffer, context);
    // A missing owner or null UUID returns without touching the service, since there is no UUID to
    // report a failure against.
    if (owner == null || owner.ownerUuid == null) {
      debug("Owner unresolved. Skipping mark.");
      return;
    }

    debug("Owner resolved | ownerUuid=" + owner.ownerUuid + " | ownerRef="
        + refToString(owner.ownerRef));

    Ref<EntityStore> projectileRef =
        resolveProjectileRef(commandBuffer, context, owner.ownerRef, owner.ownerUuid);
    // Unlike a missing owner, a resolved owner whose projectile cannot be found is reported to the
    // service by UUID, together with a reason string.
    if (projectileRef == null || !projectileRef.isValid()) {
      debug("Projectile unresolved/invalid. Skipping mark.");
      MjolnirThrowHomingServiceAlt.tripSafetyFuse(
          owner.ownerUuid,
          "mark interaction could not resolve projectile");
      return;
    }

    debug("Projectile resolved | projectileRef=" + refToString(projectileRef));
    // The override is registered on the projectile ref through the command buffer before the
    // projectile is marked.
    if (removeDelayConfig != null && !removeDelayConfig.isEmpty()) {
      MjolnirSafeRemoveProjectile.registerSpawnDelayOverride(commandBuffer, projectileRef,
          removeDelayConfig);
      debug("Applied remove delay override from mark | config=" + removeDelayConfig
          + " | projectileRef=" + refToString(projectileRef));
    }

    ProjectileComponent projectileComponent =
        commandBuffer.getComponent(projectileRef,
            ProjectileComponent.getComponentType());
    // The asset name is only a hint. It is null when the projectile has no ProjectileComponent,
    // and the mark still goes ahead.
    String projectileAssetHint =
        projectileComponent == null ? null : projectileComponent.getProjectileAssetName();
    MjolnirThrowHomingServiceAlt.markProjectile(owner.ownerUuid, owner.ownerRef, projectileRef,
        projectileAssetHint);
  }

  /**
   * Prefers the owning entity over the context entity, so when both are players the owning one
   * wins. Returns null when neither has a Player component. The returned UUID can still be null,
   * which the caller checks.
   */
  private ResolvedOwner resolveOwner(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull InteractionContext context) {

    Ref<EntityStore> owningRef = context.getOwningEntity();
    Player owningPlayer = this.getPlayerFromRef(commandBuffer, owningRef);
    if (owningPlayer != null) {
      UUID ownerUuid = MjolnirPlayerRefs.getUuid(owningPlayer);
      return new ResolvedOwner(ownerUuid, owningRef);
    }

    Ref<EntityStore> entityRef = context.getEntity();
    Player entityPlayer = this.getPlayerFromRef(commandBuffer, entityRef);
    if (entityPlayer != null) {
      UUID ownerUuid = MjolnirPlayerRefs.getUuid(entityPlayer);
      return new ResolvedOwner(ownerUuid, entityRef);
    }

    return null;
  }

  /**
   * Each direct candidate must carry a StandardPhysicsProvider created by this owner and pass the
   * isLikelyProjectile checks. The fallback scans add a speed floor and pick the nearest match.
   */
  private Ref<EntityStore> resolveProjectileRef(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull InteractionContext context,
      Ref<EntityStore> ownerRef,
      UUID ownerUuid) {

    Ref<EntityStore> entityRef = context.getEntity();
    debug("Trying entityRef as projectile: " + refToString(entityRef));
    debugVelocity(commandBuffer, entityRef, "entityRef");
    if (this.isConfigProjectile(commandBuffer, entityRef)
        && this.isOwnedByOwner(commandBuffer, entityRef, ownerUuid)
        && this.isLikelyProjectile(commandBuffer, entityRef, ownerRef)) {
      debug("Accepted entityRef as projectile.");
      return entityRef;
    }

    Ref<EntityStore> owningRef = context.getOwningEntity();
    debug("Trying owningRef as projectile: " + refToString(owningRef));
    debugVelocity(commandBuffer, owningRef, "owningRef");
    if (this.isConfigProjectile(commandBuffer, owningRef)
        && this.isOwnedByOwner(commandBuffer, owningRef, ownerUuid)
        && this.isLikelyProjectile(commandBuffer, owningRef, ownerRef)) {
      debug("Accepted owningRef as projectile.");
      return owningRef;
    }

    // The first pass requires a StandardPhysicsProvider on the candidate. The second repeats the
    // scan with configOnly set to false.
    Ref<EntityStore> fallbackRef =
        this.findNearbyProjectileForOwner(commandBuffer, ownerRef, ownerUuid, true);
    if (fallbackRef != null) {
      debug("Accepted nearby config fallback projectile: " + refToString(fallbackRef));
      return fallbackRef;
    }

    fallbackRef = this.findNearbyProjectileForOwner(commandBuffer, ownerRef, ownerUuid, false);
    if (fallbackRef != null) {
      debug("Accepted nearby generic fallback projectile: " + refToString(fallbackRef));
      return fallbackRef;
    }

    debug("No likely projectile ref found in this interaction context (including fallback scan).");
    return null;
  }

  // Picks the closest fast-moving projectile created by the owner within a cylinder around them.
  private Ref<EntityStore> findNearbyProjectileForOwner(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      Ref<EntityStore> ownerRef,
      UUID ownerUuid,
      boolean configOnly) {

    // Example: with the owner at (0,64,0), two qualifying projectiles at (3,66,0) and (5,64,0)
    // give distanceSq 9+4=13 and 25, so the first is picked. A projectile moving at speed 7 is
    // skipped regardless of distance.
    if (ownerRef == null || !ownerRef.isValid()) {
      debug("Fallback scan skipped: ownerRef invalid.");
      return null;
    }

    TransformComponent ownerTransform =
        commandBuffer.getComponent(ownerRef, EntityModule.get().getTransformComponentType());
    if (ownerTransform == null || ownerTransform.getPosition() == null) {
      debug("Fallback scan skipped: owner transform missing.");
      return null;
    }

    Store<EntityStore> store = commandBuffer.getStore();
    if (store == null) {
      debug("Fallback scan skipped: store missing.");
      return null;
    }

    SpatialResource<Ref<EntityStore>, EntityStore> spatial =
        store.getResource(
            EntityModule.get().getEntitySpatialResourceType());
    if (spatial == null || spatial.getSpatialStructure() == null) {
      debug("Fallback scan skipped: spatial structure missing.");
      return null;
    }

    Vector3d ownerPos = ownerTransform.getPosition();
    // The list is a shared thread-local. It is cleared before collecting so stale entries from an
    // earlier use are not scanned, and cleared again after the loop.
    List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
    refs.clear();
    spatial.getSpatialStructure().collectCylinder(ownerPos, FALLBACK_SCAN_RANGE,
        FALLBACK_SCAN_HEIGHT, refs);

    Ref<EntityStore> bestRef = null;
    // Starting at Double.MAX_VALUE lets the first qualifying candidate win. The strict comparison
    // keeps the earlier candidate on equal distances.
    double bestDistanceSq = Double.MAX_VALUE;

    for (Ref<EntityStore> ref : refs) {
      if (configOnly && !this.isConfigProjectile(commandBuffer, ref)) {
        continue;
      }
      if (!this.isOwnedByOwner(commandBuffer, ref, ownerUuid)) {
        continue;
      }
      if (!this.isLikelyProjectile(commandBuffer, ref, ownerRef)) {
        continue;
      }
      Velocity velocity =
          commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
      if (velocity == null) {
        continue;
      }
      Vector3d velocityVec = velocity.getVelocity();
      // A null velocity vector counts as speed 0 and is therefore rejected by the minimum-speed
      // check.
      double speed = velocityVec == null ? 0.0D : velocityVec.length();
      if (speed < FALLBACK_MIN_SPEED) {
        continue;
      }
      TransformComponent transform =
          commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
      if (transform == null || transform.getPosition() == null) {
        continue;
      }
      double distanceSq = ownerPos.distanceSquared(transform.getPosition());
      if (distanceSq < bestDistanceSq) {
        bestDistanceSq = distanceSq;
        bestRef = ref;
      }
    }

    refs.clear();
    if (bestRef != null) {
      debug("Fallback scan picked ref=" + refToString(bestRef) + " | distanceSq=" + bestDistanceSq
          + " | configOnly=" + configOnly);
    } else {
      debug("Fallback scan found no candidate | configOnly=" + configOnly);
    }
    return bestRef;
  }

  /**
   * True only for a valid ref that has a StandardPhysicsProvider component.
   */
  private boolean isConfigProjectile(
      @Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
    if (ref == null || !ref.isValid()) {
      return false;
    }
    StandardPhysicsProvider provider =
        commandBuffer.getComponent(ref,
            ProjectileModule.get().getStandardPhysicsProviderComponentType());
    return provider != null;
  }

  /**
   * Ownership is the provider's creator UUID equalling the owner UUID. The result is false for a
   * null owner UUID, an invalid ref, a missing provider or a null creator.
   */
  private boolean isOwnedByOwner(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      Ref<EntityStore> ref,
      UUID ownerUuid) {

    if (ownerUuid == null || ref == null || !ref.isValid()) {
      return false;
    }

    StandardPhysicsProvider provider =
        commandBuffer.getComponent(ref,
            ProjectileModule.get().getStandardPhysicsProviderComponentType());
    if (provider == null) {
      return false;
    }

    UUID creatorUuid = provider.getCreatorUuid();
    boolean owned = creatorUuid != null && creatorUuid.equals(ownerUuid);
    if (!owned) {
      debug("isOwnedByOwner=false | ref=" + refToString(ref) + " | ownerUuid=" + ownerUuid
          + " | creatorUuid=" + creatorUuid);
    }
    return owned;
  }

  /**
   * Rejects a null or invalid ref, the owner's own ref, and any player. It also rejects entities
   * with none of the three projectile-related components, or with no transform or no Velocity
   * component. Speed is not checked here; only the fallback scan applies a speed floor.
   */
  private boolean isLikelyProjectile(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      Ref<EntityStore> ref,
      Ref<EntityStore> ownerRef) {

    if (ref == null || !ref.isValid()) {
      debug("isLikelyProjectile=false (null/invalid) for ref=" + refToString(ref));
      return false;
    }

    // Guards against picking the thrower itself when the context entity and the owner are the same
    // ref.
    if (ownerRef != null && ownerRef.isValid() && ownerRef.equals(ref)) {
      debug("isLikelyProjectile=false (same as ownerRef) for ref=" + refToString(ref));
      return false;
    }

    Player player = commandBuffer.getComponent(ref, Player.getComponentType());
    if (player != null) {
      debug("isLikelyProjectile=false (is player) for ref=" + refToString(ref));
      return false;
    }

    boolean hasProjectileMarker =
        commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType())
            != null
            || commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
            || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType())
            != null;
    if (!hasProjectileMarker) {
      debug("isLikelyProjectile=false (missing projectile marker) for ref=" + refToString(ref));
      return false;
    }

    TransformComponent transform =
        commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
    if (transform == null) {
      debug("isLikelyProjectile=false (no transform) for ref=" + refToString(ref));
      return false;
    }

    Velocity velocity =
        commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
    boolean valid = velocity != null;
    if (valid) {
      Vector3d velocityVector = velocity.getVelocity();
      double speed = velocityVector != null ? velocityVector.length() : 0.0D;
      debug("isLikelyProjectile=true for ref=" + refToString(ref) + " | velocity=" + velocityVector
          + " | speed=" + speed);
    } else {
      debug("isLikelyProjectile=false for ref=" + refToString(ref) + " | hasVelocity=false");
    }
    return valid;
  }

  /**
   * Returns null for a null or invalid ref without querying the buffer, so callers can pass
   * context refs directly.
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
   * Pairs the UUID with the ref the Player component was found on; the fallback scan centres on
   * that ref's position.
   */
  private static final class ResolvedOwner {
    private final UUID ownerUuid;
    private final Ref<EntityStore> ownerRef;

    private ResolvedOwner(UUID ownerUuid, Ref<EntityStore> ownerRef) {
      this.ownerUuid = ownerUuid;
      this.ownerRef = ownerRef;
    }
  }

  private static void debug(String message) {}

  /**
   * Any exception from isValid or toString is caught and replaced with a placeholder, so building
   * a message cannot throw.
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
   * Only reads the ref's Velocity and its length to build a message for debug; no component is
   * changed.
   */
  private static void debugVelocity(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      Ref<EntityStore> ref,
      String label) {
    if (ref == null || !ref.isValid()) {
      debug("Velocity " + label + " | ref invalid");
      return;
    }
    Velocity velocity =
        commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
    if (velocity == null) {
      debug("Velocity " + label + " | ref=" + refToString(ref) + " | no Velocity component");
      return;
    }
    Vector3d vector = velocity.getVelocity();
    double speed = vector != null ? vector.length() : 0.0D;
    debug("Velocity " + label + " | ref=" + refToString(ref) + " | vector=" + vector + " | speed="
        + speed);
  }
}
