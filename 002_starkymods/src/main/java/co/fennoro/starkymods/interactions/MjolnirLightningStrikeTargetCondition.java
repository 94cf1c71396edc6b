/*
 * Server-side condition that succeeds only when the player is off a 10-second cooldown and another
 * non-projectile entity lies ahead along their look ray. Otherwise it marks the interaction
 * failed. Candidates come from a cylinder around the look origin and are then filtered by distance
 * along the ray and distance from it. The cooldown map is static and shared and is set only on
 * success, so a miss costs no cooldown.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class MjolnirLightningStrikeTargetCondition extends SimpleInstantInteraction {
   /**
    * Stored per player as an absolute System.currentTimeMillis expiry.
    */
   private static final long COOLDOWN_MS = 10000L;
   /**
    * Minimum distance along the look direction; points at or behind the origin are rejected.
    */
   private static final double START_DISTANCE = 0.1;
   private static final double END_DISTANCE = 30.0;
   /**
    * Largest allowed perpendicular distance from the look ray, in world units.
    */
   private static final double EXTEND_RADIUS = 3.5;
   /**
    * Height of the broad cylinder query that gathers candidates before the precise ray test.
    */
   private static final double CANDIDATE_HEIGHT = 33.5;
   private static final Map<UUID, Long> COOLDOWN_UNTIL_MS = new ConcurrentHashMap<>();
   @Nonnull
   public static final BuilderCodec<MjolnirLightningStrikeTargetCondition> CODEC = BuilderCodec.builder(
         MjolnirLightningStrikeTargetCondition.class,
         MjolnirLightningStrikeTargetCondition::new,
         SimpleInstantInteraction.CODEC
      )
      .documentation("Succeeds only when the user has at least one valid entity in front within the LightningStrike selector volume.")
      .build();

   @Nonnull
   public WaitForDataFrom getWaitForDataFrom() {
      return WaitForDataFrom.Server;
   }

   /**
    * Fails when no UUID resolves or the cooldown is still running. The cooldown is written only
    * after a target is found, so a failed search can be retried at once.
    */
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      UUID playerUuid = this.resolvePlayerUuid(context);
      long nowMs = System.currentTimeMillis();
      if (playerUuid != null && !this.isOnCooldown(playerUuid, nowMs)) {
         if (!this.hasTargetAhead(context)) {
            this.markFailed(context);
         } else {
            COOLDOWN_UNTIL_MS.put(playerUuid, nowMs + COOLDOWN_MS);
         }
      } else {
         this.markFailed(context);
      }
   }

   protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }

   /**
    * Uses the context entity and falls back to the owning entity if it is missing or invalid.
    */
   private boolean hasTargetAhead(@Nonnull InteractionContext context) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      Ref<EntityStore> userRef = context.getEntity();
      if (userRef == null || !userRef.isValid()) {
         userRef = context.getOwningEntity();
      }

      if (commandBuffer != null && userRef != null && userRef.isValid()) {
         Transform look = TargetUtil.getLook(userRef, commandBuffer);
         if (look != null && look.getPosition() != null && look.getDirection() != null) {
            Vector3d origin = look.getPosition();
            Vector3d direction = new Vector3d(look.getDirection());
            // A zero-length or non-finite direction cannot be normalized, so it yields no target.
            if (!direction.isFinite() || direction.lengthSquared() <= 1.0E-12) {
               return false;
            } else {
               direction.normalize();
               // The cylinder query is only a broad filter; the dot-product test below decides the
               // result.
               List<Ref<EntityStore>> candidates = TargetUtil.getAllEntitiesInCylinder(origin, END_DISTANCE, CANDIDATE_HEIGHT, commandBuffer);
               if (candidates != null && !candidates.isEmpty()) {
                  // Accept a target whose chest point lies within the forward range and the radius around the look ray
                  for (Ref<EntityStore> targetRef : candidates) {
                     if (this.isValidTarget(commandBuffer, userRef, targetRef)) {
                        TransformComponent transform = commandBuffer.getComponent(
                           targetRef, EntityModule.get().getTransformComponentType()
                        );
                        if (transform != null && transform.getPosition() != null) {
                           // Worked example: origin at (0,0,0) looking along +X with the target at
                           // (10,0,2) gives the point (10,1,2). Forward distance is 10 and
                           // perpendicular distance is √5 ≈ 2.24, within 3.5, so it passes.
                           Vector3d targetPosition = new Vector3d(transform.getPosition()).add(0.0, 1.0, 0.0);
                           Vector3d delta = targetPosition.sub(origin);
                           double forwardDistance = delta.dot(direction);
                           if (Double.isFinite(forwardDistance) && forwardDistance >= START_DISTANCE && forwardDistance <= END_DISTANCE) {
                              // JOML's sub changes the vector in place, so targetPosition, delta
                              // and perpendicular are one object reused step by step.
                              Vector3d perpendicular = delta.sub(new Vector3d(direction).mul(forwardDistance));
                              double perpendicularDistance = perpendicular.length();
                              if (Double.isFinite(perpendicularDistance) && perpendicularDistance <= EXTEND_RADIUS) {
                                 return true;
                              }
                           }
                        }
                     }
                  }

                  return false;
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Rejects null or invalid refs, the user, entities in another store, and anything with a
    * projectile or standard physics provider component.
    */
   private boolean isValidTarget(
      @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> userRef, @Nullable Ref<EntityStore> targetRef
   ) {
      if (targetRef != null && targetRef.isValid() && !targetRef.equals(userRef) && targetRef.getStore() == userRef.getStore()) {
         if (commandBuffer.getComponent(targetRef, ProjectileModule.get().getProjectileComponentType()) != null) {
            return false;
         } else if (commandBuffer.getComponent(targetRef, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * An expired entry is removed with a value-checked remove, so a newer expiry written in between
    * is kept.
    */
   private boolean isOnCooldown(@Nonnull UUID playerUuid, long nowMs) {
      Long cooldownUntil = COOLDOWN_UNTIL_MS.get(playerUuid);
      if (cooldownUntil == null) {
         return false;
      } else if (nowMs >= cooldownUntil) {
         COOLDOWN_UNTIL_MS.remove(playerUuid, cooldownUntil);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Tries the context entity first, then the owning entity; returns null when there is no command
    * buffer.
    */
   @Nullable
   private UUID resolvePlayerUuid(@Nonnull InteractionContext context) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      if (commandBuffer == null) {
         return null;
      } else {
         UUID playerUuid = this.tryResolvePlayerUuid(commandBuffer, context.getEntity());
         return playerUuid != null ? playerUuid : this.tryResolvePlayerUuid(commandBuffer, context.getOwningEntity());
      }
   }

   @Nullable
   private UUID tryResolvePlayerUuid(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nullable Ref<EntityStore> entityRef) {
      if (entityRef != null && entityRef.isValid()) {
         PlayerRef playerRef = commandBuffer.getComponent(entityRef, PlayerRef.getComponentType());
         return playerRef == null ? null : playerRef.getUuid();
      } else {
         return null;
      }
   }

   /**
    * Sets Failed on each of the shared, client and server states that exist.
    */
   private void markFailed(@Nonnull InteractionContext context) {
      if (context.getState() != null) {
         context.getState().state = InteractionState.Failed;
      }

      if (context.getClientState() != null) {
         context.getClientState().state = InteractionState.Failed;
      }

      if (context.getServerState() != null) {
         context.getServerState().state = InteractionState.Failed;
      }
   }
}
