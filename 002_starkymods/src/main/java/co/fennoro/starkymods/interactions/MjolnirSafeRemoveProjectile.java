/*
 * Removes Mjolnir projectile entities after a delay, as an instant interaction whose delay can be
 * fixed in config. When it fires, it gathers the context entity and the owning entity, keeps those
 * that are projectiles and not players, picks a delay for each, and schedules several removal
 * attempts on the world's executor. On hit or miss interactions it also schedules repeated pushes
 * that drive the projectile downward during the delay. Two static concurrent collections keyed by
 * entity UUID are shared: delays registered at spawn through registerSpawnDelayOverride, and
 * projectiles that already got their one-time downward nudge. Removal attempts clear both entries.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.BounceConsumer;
import com.hypixel.hytale.server.core.modules.projectile.config.ImpactConsumer;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MjolnirSafeRemoveProjectile extends SimpleInstantInteraction {

   /**
    * Extends the parent interaction codec with an optional ForcedDelayMs integer. A child config
    * that omits it inherits the parent's value.
    */
   @Nonnull
   public static final BuilderCodec<MjolnirSafeRemoveProjectile> CODEC =
      BuilderCodec.builder(
            MjolnirSafeRemoveProjectile.class, MjolnirSafeRemoveProjectile::new, SimpleInstantInteraction.CODEC
         )
         .appendInherited(
            new KeyedCodec<>("ForcedDelayMs", Codec.INTEGER),
            (interaction, delayMs) -> interaction.forcedDelayMs = delayMs.intValue(),
            interaction -> interaction.forcedDelayMs,
            (interaction, parent) -> interaction.forcedDelayMs = parent.forcedDelayMs
         )
         .add()
      .documentation("Safely removes only projectile entities and never players.").build();

   /**
    * Cleanup delay for throw projectiles. It is also the fallback whenever the projectile type
    * cannot be determined.
    */
   private static final long REMOVE_DELAY_THROW_MS = 2000L;
   /**
    * Wind projectiles are removed at once. This routes them into the zero-delay path of
    * scheduleDeferredSafeRemoval.
    */
   private static final long REMOVE_DELAY_WIND_MS = 0L;
   /**
    * Delay per projectile UUID, filled at spawn time. It takes precedence over the asset-name rule
    * in getRemovalDelayMs.
    */
   private static final Map<UUID, Long> SPAWN_DELAY_OVERRIDES_MS = new ConcurrentHashMap<>();
   /**
    * UUIDs of projectiles that already received the 0.10 downward position nudge, so the nudge is
    * applied at most once each.
    */
   private static final Set<UUID> APPLIED_UNSTICK_NUDGE = ConcurrentHashMap.newKeySet();
   /**
    * Replacement callbacks written into the physics provider so that a projectile being forced
    * down triggers no impact or bounce behaviour.
    */
   private static final ImpactConsumer NO_OP_IMPACT_CONSUMER = (projectileRef, impactPos, bounceBlockPos, hitEntity, hitBlockId, commandBuffer) -> {
   };
   private static final BounceConsumer NO_OP_BOUNCE_CONSUMER = (projectileRef, bouncePos, commandBuffer) -> {
   };
   /**
    * Reflected fields are looked up once and cached. Volatile makes a cached Field visible to
    * every thread that runs these callbacks.
    */
   private static volatile Field impactConsumerField;
   private static volatile Field bounceConsumerField;
   private static final boolean DEBUG = false;
   private static final String LOG_PREFIX = "[MjolnirRemoveDebug] ";

   /**
    * Negative means not forced. Any value of 0 or more replaces the delay computed per projectile
    * in firstRun.
    */
   protected int forcedDelayMs = -1;

   public MjolnirSafeRemoveProjectile() {
   }

   /**
    * Maps a spawn config id to a removal delay for that projectile's UUID. The two wind ids map to
    * 0 ms and the four throw ids map to 2000 ms; any other id records nothing. A ref without a
    * UUID component is skipped, because the map is keyed by UUID.
    */
   public static void registerSpawnDelayOverride(@Nonnull ComponentAccessor<EntityStore> commandBuffer, Ref<EntityStore> projectileRef, String configId) {
      if (projectileRef == null || !projectileRef.isValid() || configId == null) {
         debugStatic("registerOverride skipped | ref=" + projectileRef + " | configId=" + configId);
         return;
      }

      UUID trackingUuid = getEntityUuidStatic(commandBuffer, projectileRef);
      if (trackingUuid == null) {
         debugStatic("registerOverride skipped uuid=null | ref=" + projectileRef + " | configId=" + configId);
         return;
      }
      if ("Mjolnir_Wind_Config".equals(configId) || "Mjolnir_Wind_Config_Alt".equals(configId)) {
         SPAWN_DELAY_OVERRIDES_MS.put(trackingUuid, REMOVE_DELAY_WIND_MS);
         debugStatic("registerOverride | uuid=" + trackingUuid + " | configId=" + configId + " | delayMs=" + REMOVE_DELAY_WIND_MS);
      } else if (
         "Mjolnir_Throw_Config".equals(configId)
            || "Mjolnir_Throw_Config_O".equals(configId)
            || "Mjolnir_Throw_Config_Alt".equals(configId)
            || "Mjolnir_Throw_Config_O_Alt".equals(configId)
      ) {
         SPAWN_DELAY_OVERRIDES_MS.put(trackingUuid, REMOVE_DELAY_THROW_MS);
         debugStatic("registerOverride | uuid=" + trackingUuid + " | configId=" + configId + " | delayMs=" + REMOVE_DELAY_THROW_MS);
      } else {
         debugStatic("registerOverride ignored config | uuid=" + trackingUuid + " | configId=" + configId);
      }
   }

   /**
    * Single removal attempt after delayMs, for callers outside this interaction. A negative delay
    * is clamped to 0. The never-completed future acts as a timer via completeOnTimeout, and
    * thenRunAsync with the world as executor runs safeRemoveNow on the world's thread.
    */
   public static void scheduleSafeRemoval(@Nonnull Store<EntityStore> store, Ref<EntityStore> projectileRef, UUID expectedUuid, long delayMs) {
      if (store == null || projectileRef == null) {
         return;
      }
      World world = store.getExternalData() == null ? null : store.getExternalData().getWorld();
      if (world == null) {
         return;
      }
      long safeDelay = Math.max(0L, delayMs);
      CompletableFuture<Void> delayedStart = new CompletableFuture<>();
      delayedStart
         .completeOnTimeout(null, safeDelay, TimeUnit.MILLISECONDS)
         .thenRunAsync(() -> safeRemoveNow(store, projectileRef, expectedUuid), world);
   }

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      // Without a command buffer there is no way to read components, so nothing is scheduled.
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      if (commandBuffer == null) {
         return;
      }

      // Check both the entity and the owning entity of the context.
      Set<Ref<EntityStore>> candidates = new LinkedHashSet<>();
      // The LinkedHashSet drops duplicates when the entity and the owning entity are the same ref,
      // so each projectile is scheduled only once.
      this.addCandidate(candidates, context.getEntity());
      this.addCandidate(candidates, context.getOwningEntity());

      for (Ref<EntityStore> projectileRef : candidates) {
         if (!isProjectileRef(commandBuffer, projectileRef)) {
            debug("firstRun skip non-projectile | ref=" + projectileRef);
            continue;
         }

         // Resolution order: spawn override by UUID, then asset name, then a forced config value
         // that overrides both when it is 0 or more.
         long delayMs = getRemovalDelayMs(commandBuffer, projectileRef);
         if (this.forcedDelayMs >= 0) {
            delayMs = this.forcedDelayMs;
            debug("firstRun forced delay override | ref=" + projectileRef + " | forcedDelayMs=" + this.forcedDelayMs);
         }
         debug(
            "firstRun candidate | ref="
               + projectileRef
               + " | uuid="
               + getEntityUuid(commandBuffer, projectileRef)
               + " | assetName="
               + getProjectileAssetName(commandBuffer, projectileRef)
               + " | delayMs="
               + delayMs
         );
         // The UUID captured here lets later attempts detect that the ref no longer points to the
         // same entity. Fall assists are requested only for ProjectileHit and ProjectileMiss
         // interactions.
         scheduleDeferredSafeRemoval(
            commandBuffer,
            projectileRef,
            getEntityUuid(commandBuffer, projectileRef),
            delayMs,
            type == InteractionType.ProjectileHit || type == InteractionType.ProjectileMiss
         );
      }
   }

   /**
    * Invalid or null refs are dropped here, so the loop in firstRun only ever sees refs that were
    * valid at collection time.
    */
   private void addCandidate(@Nonnull Set<Ref<EntityStore>> out, Ref<EntityStore> ref) {
      if (ref == null || !ref.isValid()) {
         return;
      }
      out.add(ref);
   }

   /**
    * Fans one removal request out into timed attempts. Retries cover a first attempt that finds
    * the entity still present. Attempts that run after a successful removal find an invalid ref
    * and only clear the tracking entries.
    */
   private void scheduleDeferredSafeRemoval(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> projectileRef,
      UUID expectedUuid,
      long delayMs,
      boolean forceFallDuringDelay
   ) {
      Store<EntityStore> store = commandBuffer.getStore();
      if (store == null || store.getExternalData() == null) {
         return;
      }
      World world = store.getExternalData().getWorld();
      if (world == null) {
         return;
      }

      long baseDelayMs = Math.max(0L, delayMs);
      debug("scheduleDeferred | ref=" + projectileRef + " | expectedUuid=" + expectedUuid + " | baseDelay=" + baseDelayMs);
      // Wind projectiles with 0 ms are removed synchronously, followed by retries at 50 and 150
      // ms. No fall assist is scheduled because there is no delay to fill.
      if (baseDelayMs == 0L) {
         // Zero delay: remove right away, then retry after 50 ms and 150 ms.
         debug("scheduleDeferred immediate-path | ref=" + projectileRef + " | expectedUuid=" + expectedUuid);
         attemptStoreRemoval(store, projectileRef, expectedUuid);
         scheduleRemovalAttempt(store, projectileRef, expectedUuid, 50L, world);
         scheduleRemovalAttempt(store, projectileRef, expectedUuid, 150L, world);
         return;
      }
      // Ticks run inclusive of the end. A 2000 ms delay gives pushes at 0, 50, … 2000 ms, which is
      // 41 scheduled fall assists.
      if (forceFallDuringDelay) {
         // Keep the projectile falling every 50 ms during the delay.
         for (long t = 0L; t <= baseDelayMs; t += 50L) {
            scheduleFallAssist(store, projectileRef, expectedUuid, t, world);
         }
      }

      // With the 2000 ms throw delay, attempts land at 2000, 2100, 2300, 2600 and 3000 ms.
      scheduleRemovalAttempt(store, projectileRef, expectedUuid, baseDelayMs, world);
      scheduleRemovalAttempt(store, projectileRef, expectedUuid, baseDelayMs + 100L, world);
      scheduleRemovalAttempt(store, projectileRef, expectedUuid, baseDelayMs + 300L, world);
      scheduleRemovalAttempt(store, projectileRef, expectedUuid, baseDelayMs + 600L, world);
      scheduleRemovalAttempt(store, projectileRef, expectedUuid, baseDelayMs + 1000L, world);
   }

   /**
    * Same timer pattern as scheduleSafeRemoval. The attempt itself runs on the world executor, not
    * on the timer thread.
    */
   private void scheduleRemovalAttempt(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> projectileRef,
      UUID expectedUuid,
      long delayMs,
      @Nonnull World world
   ) {
      debug("scheduleAttempt | ref=" + projectileRef + " | expectedUuid=" + expectedUuid + " | delayMs=" + delayMs);
      CompletableFuture<Void> timer = new CompletableFuture<>();
      timer.completeOnTimeout(null, Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
         .thenRunAsync(() -> this.attemptStoreRemoval(store, projectileRef, expectedUuid), world);
   }

   /**
    * Each assist is an independent timer. Assists still pending after removal return early on the
    * invalid-ref check.
    */
   private void scheduleFallAssist(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> projectileRef,
      UUID expectedUuid,
      long delayMs,
      @Nonnull World world
   ) {
      CompletableFuture<Void> timer = new CompletableFuture<>();
      timer.completeOnTimeout(null, Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
         .thenRunAsync(() -> this.attemptForceProjectileFall(store, projectileRef, expectedUuid), world);
   }

   /**
    * The asset-name branches depend on order. "Mjolnir_Wind…" must be tested before the broader
    * "Mjolnir" prefix, which would otherwise match wind assets too and give them 2000 ms.
    */
   private long getRemovalDelayMs(@Nonnull ComponentAccessor<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> projectileRef) {
      UUID entityUuid = getEntityUuid(commandBuffer, projectileRef);
      if (entityUuid != null) {
         Long override = SPAWN_DELAY_OVERRIDES_MS.get(entityUuid);
         if (override != null) {
            debug("delayFromOverride | ref=" + projectileRef + " | uuid=" + entityUuid + " | delayMs=" + override);
            return override;
         }
      }

      // No registered override: derive the delay from the projectile asset name.
      try {
         // A missing component, a non-Mjolnir name or an exception while reading all end in the
         // 2000 ms throw delay.
         ProjectileComponent projectileComponent = commandBuffer.getComponent(projectileRef, ProjectileComponent.getComponentType());
         if (projectileComponent == null) {
            debug("delayFromAsset projectileComponent=null -> throw | ref=" + projectileRef);
            return REMOVE_DELAY_THROW_MS;
         }
         String assetName = projectileComponent.getProjectileAssetName();
         if (assetName != null && assetName.startsWith("Mjolnir_Wind")) {
            debug("delayFromAsset wind | ref=" + projectileRef + " | assetName=" + assetName);
            return REMOVE_DELAY_WIND_MS;
         }
         // Any Mjolnir throw flavor should fall back to the throw cleanup delay.
         if (assetName != null && assetName.startsWith("Mjolnir")) {
            debug("delayFromAsset throw | ref=" + projectileRef + " | assetName=" + assetName);
            return REMOVE_DELAY_THROW_MS;
         }
         debug("delayFromAsset fallback throw | ref=" + projectileRef + " | assetName=" + assetName);
      } catch (Exception exception) {
         debug("delayFromAsset exception -> throw | ref=" + projectileRef);
      }
      return REMOVE_DELAY_THROW_MS;
   }

   private void attemptStoreRemoval(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef, UUID expectedUuid) {
      safeRemoveNow(store, projectileRef, expectedUuid);
   }

   /**
    * Guard order matters. An invalid ref only clears tracking by the expected UUID. A player is
    * never removed. A UUID that differs from the captured one means the ref now names another
    * entity, so nothing is done. Only when no UUID was captured is the projectile check repeated.
    */
   private static void safeRemoveNow(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef, UUID expectedUuid) {
      if (!projectileRef.isValid()) {
         if (expectedUuid != null) {
            SPAWN_DELAY_OVERRIDES_MS.remove(expectedUuid);
            APPLIED_UNSTICK_NUDGE.remove(expectedUuid);
         }
         debug("remove skip invalid-ref | ref=" + projectileRef + " | expectedUuid=" + expectedUuid);
         return;
      }
      // Checked even when expectedUuid matched, so a player ref can never reach removeEntity.
      if (store.getComponent(projectileRef, Player.getComponentType()) != null) {
         debug("remove skip is-player | ref=" + projectileRef + " | expectedUuid=" + expectedUuid);
         return;
      }

      UUID currentUuid = getEntityUuid(store, projectileRef);
      if (expectedUuid != null && currentUuid != null && !expectedUuid.equals(currentUuid)) {
         debug("remove skip uuid-mismatch | ref=" + projectileRef + " | expectedUuid=" + expectedUuid + " | currentUuid=" + currentUuid);
         return;
      }
      if (expectedUuid == null && !isProjectileRef(store, projectileRef)) {
         debug("remove skip expected-null and non-projectile | ref=" + projectileRef + " | currentUuid=" + currentUuid);
         return;
      }

      // Per-projectile state kept by the impact-state and homing-route classes is cleared before
      // the entity is removed, using the same ref.
      try {
         MjolnirThrowProjectileImpactState.clear(store, projectileRef);
         MjolnirThrowHomingImpactAltRoute.clearProjectileMemory(projectileRef, store.getExternalData());
         MjolnirThrowHomingImpactOAltRoute.clearProjectileMemory(projectileRef, store.getExternalData());
         debug(
            "remove try | ref="
               + projectileRef
               + " | expectedUuid="
               + expectedUuid
               + " | currentUuid="
               + currentUuid
               + " | assetName="
               + getProjectileAssetName(store, projectileRef)
         );
         store.removeEntity(projectileRef, RemoveReason.REMOVE);
         debug("remove done | ref=" + projectileRef + " | uuid=" + currentUuid);
      } catch (Exception exception) {
         debug("remove exception | ref=" + projectileRef + " | uuid=" + currentUuid);
         return;
      } finally {
         // Runs even when removeEntity throws and the catch returns, so tracking entries keyed by
         // the current UUID never outlive an attempt that got this far.
         if (currentUuid != null) {
            SPAWN_DELAY_OVERRIDES_MS.remove(currentUuid);
            APPLIED_UNSTICK_NUDGE.remove(currentUuid);
            debug("override cleanup | uuid=" + currentUuid);
         }
      }
   }

   /**
    * A ref counts as a projectile if it carries any of the three projectile-related components and
    * no Player component. A null or invalid ref, or a failed lookup, gives false.
    */
   private static boolean isProjectileRef(@Nonnull ComponentAccessor<EntityStore> commandBuffer, Ref<EntityStore> projectileRef) {
      if (projectileRef == null || !projectileRef.isValid()) {
         return false;
      }

      try {
         if (commandBuffer.getComponent(projectileRef, Player.getComponentType()) != null) {
            return false;
         }
         return commandBuffer.getComponent(projectileRef, ProjectileComponent.getComponentType()) != null
            || commandBuffer.getComponent(projectileRef, ProjectileModule.get().getProjectileComponentType()) != null
            || commandBuffer.getComponent(projectileRef, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
      } catch (Exception ignored) {
         return false;
      }
   }

   /**
    * Drives a delayed projectile toward the ground or away from a wall. It repeats the validity,
    * player, UUID and projectile guards because the ref may have changed since scheduling.
    * trackingUuid falls back to the expected UUID when the entity has no UUID component.
    */
   private void attemptForceProjectileFall(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> projectileRef, UUID expectedUuid) {
      if (!projectileRef.isValid()) {
         return;
      }
      if (store.getComponent(projectileRef, Player.getComponentType()) != null) {
         return;
      }

      UUID currentUuid = getEntityUuid(store, projectileRef);
      UUID trackingUuid = currentUuid != null ? currentUuid : expectedUuid;
      if (expectedUuid != null && currentUuid != null && !expectedUuid.equals(currentUuid)) {
         return;
      }
      if (!isProjectileRef(store, projectileRef)) {
         return;
      }

      StandardPhysicsProvider physics = store.getComponent(projectileRef, ProjectileModule.get().getStandardPhysicsProviderComponentType());
      Vector3d contactNormal = physics != null ? physics.getContactNormal() : null;
      // The contact normal is classified by its vertical part. (1,0,0) is wall-like, (0,1,0) is
      // ground, and a ceiling normal (0,-1,0) is neither and takes the falling path. Any
      // classification requires a physics provider, since the normal comes from it.
      boolean wallLike = contactNormal != null && Math.abs(contactNormal.y) <= 0.55 && (Math.abs(contactNormal.x) > 0.01 || Math.abs(contactNormal.z) > 0.01);
      boolean hitGroundNormal = contactNormal != null && contactNormal.y > 0.55;
      // A floor normal alone counts as grounded. The on-ground flag counts only when the contact
      // is not a wall, so a projectile resting against a wall still gets pushed.
      boolean treatAsGrounded = physics != null && (hitGroundNormal || (physics.isOnGround() && !wallLike));
      if (treatAsGrounded) {
         // Already grounded: stop the projectile in place.
         Velocity settledVelocity = store.getComponent(projectileRef, EntityModule.get().getVelocityComponentType());
         if (settledVelocity != null) {
            // Zeroes the entity velocity and copies it into the provider's own velocity so both
            // agree the projectile is at rest.
            settledVelocity.set(0.0D, 0.0D, 0.0D);
            if (physics.getVelocity() != null && settledVelocity.getVelocity() != null) {
               physics.getVelocity().set(settledVelocity.getVelocity());
            }
         }
         physics.setOnGround(true);
         physics.setSliding(false);
         physics.setBounced(false);
         return;
      }

      if (physics != null) {
         // Callbacks are muted before the push so that the forced motion fires no impact or bounce
         // handlers.
         muteProjectileCallbacks(physics);
         physics.setState(StandardPhysicsProvider.STATE.ACTIVE);
         if (wallLike) {
            physics.setOnGround(false);
            physics.setSliding(true);
            // Against a wall the projectile is marked sliding, not inside solid and off ground,
            // with its extrema counter reset.
            physics.setMovedInsideSolid(false);
            physics.setVelocityExtremaCount(0);
         } else {
            physics.setSliding(false);
         }
      }

      Velocity velocity = store.getComponent(projectileRef, EntityModule.get().getVelocityComponentType());
      if (velocity != null) {
         Vector3d current = velocity.getVelocity();
         // contactNormal is non-null whenever wallLike is true, so these reads are guarded.
         // Example: velocity (10, 2, 0) against normal (1,0,0) gives vx = 4 + 1.1 = 5.1, vy = -15,
         // vz = 0. A faster fall such as vy = -20 is kept, since min picks the more negative
         // value.
         double pushX = wallLike ? contactNormal.x * 1.10D : 0.0D;
         double pushZ = wallLike ? contactNormal.z * 1.10D : 0.0D;
         double vx = (current != null ? current.x * 0.40D : 0.0D) + pushX;
         double vz = (current != null ? current.z * 0.40D : 0.0D) + pushZ;
         double vy = current != null ? Math.min(current.y, -15.0D) : -15.0D;
         velocity.set(vx, vy, vz);
      }
      if (physics != null) {
         physics.setSliding(wallLike);
         physics.setBounced(false);
         // The provider keeps its own velocity vector. Copying from the entity velocity keeps the
         // physics step from restoring the old motion.
         if (velocity != null && velocity.getVelocity() != null && physics.getVelocity() != null) {
            physics.getVelocity().set(velocity.getVelocity());
         }
      }

      TransformComponent transform = store.getComponent(projectileRef, EntityModule.get().getTransformComponentType());
      if (transform != null && transform.getPosition() != null) {
         Vector3d nudged = new Vector3d(transform.getPosition());
         // Shifts the position 0.16 out along the wall normal each tick, separating the projectile
         // from the block face.
         if (wallLike) {
            nudged.x += contactNormal.x * 0.16D;
            nudged.z += contactNormal.z * 0.16D;
         }
         // Apply the downward nudge only once per tracked projectile.
         if (wallLike && (trackingUuid == null || APPLIED_UNSTICK_NUDGE.add(trackingUuid))) {
            nudged.y -= 0.10D;
         }
         transform.setPosition(nudged);
      }
   }

   /**
    * Replaces the provider's private impactConsumer and bounceConsumer fields through reflection.
    * Each field is handled in its own try, so a failure on one still mutes the other.
    */
   private void muteProjectileCallbacks(@Nonnull StandardPhysicsProvider physics) {
      try {
         Field impactField = impactConsumerField;
         if (impactField == null) {
            impactField = StandardPhysicsProvider.class.getDeclaredField("impactConsumer");
            impactField.setAccessible(true);
            impactConsumerField = impactField;
         }
         impactField.set(physics, NO_OP_IMPACT_CONSUMER);
      } catch (Exception ignored) {
         debug("mute impactConsumer failed");
      }
      try {
         Field bounceField = bounceConsumerField;
         if (bounceField == null) {
            bounceField = StandardPhysicsProvider.class.getDeclaredField("bounceConsumer");
            bounceField.setAccessible(true);
            bounceConsumerField = bounceField;
         }
         bounceField.set(physics, NO_OP_BOUNCE_CONSUMER);
      } catch (Exception ignored) {
         debug("mute bounceConsumer failed");
      }
   }

   private static UUID getEntityUuid(@Nonnull ComponentAccessor<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> projectileRef) {
      return getEntityUuidStatic(commandBuffer, projectileRef);
   }

   private static UUID getEntityUuidStatic(@Nonnull ComponentAccessor<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> projectileRef) {
      try {
         UUIDComponent uuidComponent = commandBuffer.getComponent(projectileRef, UUIDComponent.getComponentType());
         return uuidComponent == null ? null : uuidComponent.getUuid();
      } catch (Exception ignored) {
         return null;
      }
   }

   /**
    * Used only to build log text. Missing components and read failures come back as marker
    * strings, not null.
    */
   private static String getProjectileAssetName(@Nonnull ComponentAccessor<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> projectileRef) {
      try {
         ProjectileComponent projectileComponent = commandBuffer.getComponent(projectileRef, ProjectileComponent.getComponentType());
         if (projectileComponent == null) {
            return "null-projectile-component";
         }
         return String.valueOf(projectileComponent.getProjectileAssetName());
      } catch (Exception ignored) {
         return "asset-read-exception";
      }
   }

   private static void debugStatic(String message) {
   }

   private static void debug(String message) {
      debugStatic(message);
   }
}
