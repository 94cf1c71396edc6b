/*
 * Spawns a projectile from the acting entity's eye position and look rotation, then registers it
 * with MjolnirThrowHomingService so the service can steer it. The projectile asset id is read
 * through CODEC, and getBallisticData looks that same id up in the ProjectileConfig asset map.
 * firstRun assembles, initializes and shoots the projectile and queues it on the command buffer.
 * If the ref that comes back is unusable, firstRun falls back to resolveSpawnedProjectileRef,
 * which searches a cylinder around the owner for the fastest-matching candidate. debugOwnerState
 * and stackToString only build diagnostic text, which is passed to debug.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.BallisticData;
import com.hypixel.hytale.server.core.modules.projectile.config.BallisticDataProvider;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Implementing BallisticDataProvider lets callers ask this interaction for the ballistic data of
 * the projectile it fires, keyed by the configured projectileId.
 */
public class MjolnirThrowHomingLaunchProjectile extends SimpleInstantInteraction implements BallisticDataProvider {
   private static final boolean DEBUG = false;
   private static final String LOG_PREFIX = "[MjolnirHomingDebug] ";
   /**
    * Radius of the cylinder searched around the owner when the spawned projectile's ref has to be
    * found again.
    */
   private static final double REF_RESOLVE_RANGE = 6.0;
   /**
    * Height of that search cylinder, passed to collectCylinder together with the radius.
    */
   private static final double REF_RESOLVE_HEIGHT = 6.0;
   /**
    * Candidates whose velocity vector is shorter than this are ignored, so projectiles that are
    * resting or slowed are not picked.
    */
   private static final double REF_RESOLVE_MIN_SPEED = 6.0;
   /**
    * ProjectileId is appended as inherited, so a child asset with no ProjectileId copies its
    * parent's. It must be non-null and must name a ProjectileConfig asset; that asset check runs
    * late, after assets load.
    */
   @Nonnull
   public static final BuilderCodec<MjolnirThrowHomingLaunchProjectile> CODEC = BuilderCodec.builder(
         MjolnirThrowHomingLaunchProjectile.class, MjolnirThrowHomingLaunchProjectile::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Launches a projectile and marks it for Mjolnir homing.")
      .appendInherited(
         new KeyedCodec<>("ProjectileId", Codec.STRING),
         (interaction, value) -> interaction.projectileId = value,
         interaction -> interaction.projectileId,
         (interaction, parent) -> interaction.projectileId = parent.projectileId
      )
      .addValidator(Validators.nonNull())
      .addValidator(ProjectileConfig.VALIDATOR_CACHE.getValidator().late())
      .add()
      .build();
   /**
    * Set only by CODEC when the interaction asset is decoded; every method here reads it and none
    * changes it.
    */
   protected String projectileId;

   @Nonnull
   public String getProjectileId() {
      return this.projectileId;
   }

   /**
    * Looks the id up on each call rather than caching it, so the result follows the current asset
    * map.
    */
   public BallisticData getBallisticData() {
      return ProjectileConfig.getAssetMap().getAsset(this.projectileId);
   }

   /**
    * Runs once when the interaction fires. Each prerequisite is checked in turn, and a missing one
    * ends the call before anything spawns: the command buffer, a LivingEntity, the UUIDComponent,
    * the TimeResource and the ProjectileComponent.
    */
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      debug(
         "LaunchProjectile firstRun | type=" + type + " | projectileId=" + this.projectileId + " | entityRef=" + context.getEntity() + " | owningRef="
            + context.getOwningEntity()
      );
      if (commandBuffer == null) {
         debug("LaunchProjectile aborted: commandBuffer=null");
      } else {
         Ref<EntityStore> entityRef = context.getEntity();
         LivingEntity livingEntity = commandBuffer.getComponent(entityRef, EntityModule.get().getComponentType(LivingEntity.class));
         if (livingEntity == null) {
            debug("LaunchProjectile aborted: entity is not LivingEntity -> " + entityRef);
         } else {
            // The look transform supplies both the spawn point and the launch direction, so the
            // projectile leaves from the view origin along the facing.
            Transform look = TargetUtil.getLook(entityRef, commandBuffer);
            Vector3d position = look.getPosition();
            Rotation3f rotation = look.getRotation();
            UUIDComponent uuidComponent = commandBuffer.getComponent(entityRef, UUIDComponent.getComponentType());
            if (uuidComponent == null) {
               debug("LaunchProjectile aborted: UUIDComponent missing");
            } else {
               // The owner UUID is recorded as the shooter in shoot and is also the key handed to
               // the homing service.
               UUID ownerUuid = uuidComponent.getUuid();
               debug("LaunchProjectile ownerUuid=" + ownerUuid);
               debugOwnerState("pre-spawn-" + this.projectileId, context, commandBuffer, entityRef);
               TimeResource timeResource = commandBuffer.getResource(TimeResource.getResourceType());
               if (timeResource == null) {
                  debug("LaunchProjectile aborted: TimeResource missing");
               } else {
                  // The holder is built with the current time and the configured asset id, but it
                  // is not yet in the world.
                  Holder<EntityStore> projectileHolder = ProjectileComponent.assembleDefaultProjectile(timeResource, this.projectileId, position, rotation);
                  ProjectileComponent projectileComponent = projectileHolder.getComponent(ProjectileComponent.getComponentType());
                  if (projectileComponent == null) {
                     debug("LaunchProjectile aborted: ProjectileComponent missing");
                  } else {
                     // Intangible is added to the holder before the entity is added, so the
                     // projectile is created with it already present.
                     projectileHolder.ensureComponent(Intangible.getComponentType());
                     // An unresolved projectile asset gets one initialize attempt. If it still
                     // resolves to nothing, the method returns without shooting or spawning.
                     if (projectileComponent.getProjectile() == null) {
                        projectileComponent.initialize();
                        if (projectileComponent.getProjectile() == null) {
                           debug("LaunchProjectile aborted: projectile asset unresolved for projectileId=" + this.projectileId);
                           return;
                        }
                     }

                     // Yaw and pitch come from the same look rotation as the position, so velocity
                     // is set along the view direction.
                     projectileComponent.shoot(projectileHolder, ownerUuid, position.x, position.y, position.z, rotation.yaw(), rotation.pitch());
                     // Spawning goes through the command buffer. The returned ref is checked below
                     // before use.
                     Ref<EntityStore> projectileRef = commandBuffer.addEntity(projectileHolder, AddReason.SPAWN);
                     debug("LaunchProjectile spawned | projectileId=" + this.projectileId + " | projectileRef=" + projectileRef);
                     Ref<EntityStore> markRef = projectileRef;
                     // A null or invalid ref triggers a spatial search for the projectile just
                     // fired, matched by asset id and owner.
                     if (markRef == null || !markRef.isValid()) {
                        markRef = this.resolveSpawnedProjectileRef(commandBuffer, entityRef, ownerUuid, this.projectileId);
                        debug("LaunchProjectile resolved fallback ref | projectileId=" + this.projectileId + " | projectileRef=" + markRef);
                     }

                     // Marking requires a live ref that still has a ProjectileComponent and is not
                     // a Player. A wrong pick from the fallback search therefore cannot mark the
                     // owner or another player.
                     boolean canMark = markRef != null
                        && markRef.isValid()
                        && commandBuffer.getComponent(markRef, ProjectileComponent.getComponentType()) != null
                        && commandBuffer.getComponent(markRef, Player.getComponentType()) == null;
                     if (canMark) {
                        MjolnirThrowHomingService.markProjectile(ownerUuid, entityRef, markRef);
                        debug("LaunchProjectile mark requested | projectileId=" + this.projectileId + " | projectileRef=" + markRef);
                     } else {
                        debug("LaunchProjectile skipped mark | projectileId=" + this.projectileId + " | projectileRef=" + markRef);
                     }

                     debugOwnerState("post-mark-" + this.projectileId, context, commandBuffer, entityRef);
                  }
               }
            }
         }
      }
   }

   // Finds the nearest moving projectile of the given asset near the owner that was not created by someone else.
   private Ref<EntityStore> resolveSpawnedProjectileRef(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> ownerRef,
      @Nonnull UUID ownerUuid,
      @Nonnull String launchedProjectileId
   ) {
      Store<EntityStore> store = commandBuffer.getStore();
      // Each missing piece, whether store, owner ref, owner position or spatial structure, makes
      // the search return null, and firstRun then skips marking.
      if (store != null && ownerRef != null && ownerRef.isValid()) {
         TransformComponent ownerTransform = commandBuffer.getComponent(ownerRef, EntityModule.get().getTransformComponentType());
         if (ownerTransform != null && ownerTransform.getPosition() != null) {
            SpatialResource<Ref<EntityStore>, EntityStore> spatial = store.getResource(
               EntityModule.get().getEntitySpatialResourceType()
            );
            if (spatial != null && spatial.getSpatialStructure() != null) {
               Ref<EntityStore> bestRef = null;
               double bestDistanceSq = Double.MAX_VALUE;
               Vector3d ownerPos = ownerTransform.getPosition();
               // The list is a shared thread-local buffer. It is cleared before collecting so
               // stale refs from other callers are not scanned, and cleared again after the loop.
               List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
               refs.clear();
               spatial.getSpatialStructure().collectCylinder(ownerPos, REF_RESOLVE_RANGE, REF_RESOLVE_HEIGHT, refs);

               for(Ref<EntityStore> ref : refs) {
                  // The owner sits inside its own search cylinder, so it is excluded explicitly.
                  if (ref != null && ref.isValid() && !ref.equals(ownerRef)) {
                     ProjectileComponent projectileComponent = commandBuffer.getComponent(ref, ProjectileComponent.getComponentType());
                     if (projectileComponent != null && launchedProjectileId.equals(projectileComponent.getProjectileAssetName())) {
                        StandardPhysicsProvider physicsProvider = commandBuffer.getComponent(
                           ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()
                        );
                        if (physicsProvider != null) {
                           // A projectile whose physics provider names another creator is skipped.
                           // A missing provider or null creator UUID is accepted, so unattributed
                           // projectiles can still match.
                           UUID creatorUuid = physicsProvider.getCreatorUuid();
                           if (creatorUuid != null && !creatorUuid.equals(ownerUuid)) {
                              continue;
                           }
                        }

                        Velocity velocity = commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
                        // The negated comparison accepts speeds at or above the minimum. A speed
                        // of exactly 6.0 passes, while 5.9 is rejected.
                        if (velocity != null && velocity.getVelocity() != null && !(velocity.getVelocity().length() < REF_RESOLVE_MIN_SPEED)) {
                           TransformComponent transform = commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
                           if (transform != null && transform.getPosition() != null) {
                              // Squared distance is compared to avoid a square root. Candidates at
                              // 4.0 and 9.0 keep the one at 4.0, and with the strict less-than a
                              // tie keeps the earlier ref in list order.
                              double distanceSq = ownerPos.distanceSquared(transform.getPosition());
                              if (distanceSq < bestDistanceSq) {
                                 bestDistanceSq = distanceSq;
                                 bestRef = ref;
                              }
                           }
                        }
                     }
                  }
               }

               refs.clear();
               return bestRef;
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static void debug(String message) {
   }

   /**
    * Collects owner details into one line at the given phase label. It reads the Player component,
    * whether the owner has Intangible, the context's held item, section and slot, and the hand
    * item and active hotbar slot as reported by MjolnirInventoryCompat.
    */
   private static void debugOwnerState(
      String phase,
      InteractionContext context,
      CommandBuffer<EntityStore> commandBuffer,
      Ref<EntityStore> ownerRef
   ) {
      Player player = commandBuffer.getComponent(ownerRef, Player.getComponentType());
      String ownerEntityType = player == null ? "null" : player.getClass().getSimpleName();
      boolean hasIntangible = commandBuffer.getComponent(ownerRef, Intangible.getComponentType()) != null;
      ItemStack contextHeld = context.getHeldItem();
      ItemStack inventoryHand = MjolnirInventoryCompat.getItemInHand(commandBuffer, ownerRef);
      // String.valueOf keeps the line printable whatever getActiveHotbarSlot returns.
      String activeHotbar = String.valueOf(MjolnirInventoryCompat.getActiveHotbarSlot(commandBuffer, ownerRef));
      debug(
         "OwnerState | phase="
            + phase
            + " | ownerRef="
            + ownerRef
            + " | ownerEntityType="
            + ownerEntityType
            + " | hasPlayerComp="
            + (player != null)
            + " | ownerHasIntangible="
            + hasIntangible
            + " | heldSection="
            + context.getHeldItemSectionId()
            + " | heldSlot="
            + context.getHeldItemSlot()
            + " | contextHeld="
            + stackToString(contextHeld)
            + " | inventoryHand="
            + stackToString(inventoryHand)
            + " | activeHotbar="
            + activeHotbar
      );
   }

   /**
    * Formats a stack as id, quantity and durability, for example "x3 dur=" followed by the
    * durability after the id. A null stack prints "null".
    */
   private static String stackToString(ItemStack stack) {
      return stack == null ? "null" : stack.getItemId() + " x" + stack.getQuantity() + " dur=" + stack.getDurability();
   }
}
