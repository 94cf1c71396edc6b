/*
 * Spawns a projectile from the acting entity's look transform and hands it to the homing service.
 * firstRun reads the entity's LivingEntity, UUID and TimeResource through the interaction's
 * command buffer, assembles a default projectile for the configured asset id, makes it intangible,
 * shoots it along the look yaw and pitch, and queues it with addEntity. If the returned ref is
 * null or invalid, resolveSpawnedProjectileRef searches nearby entities for a matching, moving
 * projectile from the same owner. The chosen ref goes to
 * MjolnirThrowHomingServiceAlt.markProjectile only if it still has a ProjectileComponent and no
 * Player component. The class also acts as a BallisticDataProvider by looking up the projectile
 * config for the same id.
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
 * Built from asset config through CODEC; projectileId is the only field it adds to
 * SimpleInstantInteraction, and it drives both spawning and ballistic data.
 */
public class MjolnirThrowHomingLaunchProjectileAlt extends SimpleInstantInteraction implements BallisticDataProvider {
   private static final boolean DEBUG = false;
   private static final String LOG_PREFIX = "[MjolnirHomingDebug] ";
   /**
    * Radius of the cylinder collected around the owner when the spawned ref has to be found again.
    */
   private static final double REF_RESOLVE_RANGE = 6.0D;
   /**
    * Height of that search cylinder, passed to collectCylinder next to the radius.
    */
   private static final double REF_RESOLVE_HEIGHT = 6.0D;
   /**
    * Candidates whose velocity vector is shorter than this are skipped; for example, a velocity of
    * (3, 4, 0) has length 5 and is rejected, while (6, 0, 1) passes.
    */
   private static final double REF_RESOLVE_MIN_SPEED = 6.0D;
   /**
    * ProjectileId is read as a string and copied from the parent asset when inherited; it must be
    * non-null and is also checked by the ProjectileConfig validator cache in its late form.
    */
   @Nonnull
   public static final BuilderCodec<MjolnirThrowHomingLaunchProjectileAlt> CODEC = BuilderCodec.builder(
         MjolnirThrowHomingLaunchProjectileAlt.class,
         MjolnirThrowHomingLaunchProjectileAlt::new,
         SimpleInstantInteraction.CODEC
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
    * Asset id of the projectile config, set only through CODEC.
    */
   protected String projectileId;

   @Nonnull
   public String getProjectileId() {
      return this.projectileId;
   }

   /**
    * No caching: each call asks the ProjectileConfig asset map, so the result follows whatever
    * asset is currently loaded for projectileId.
    */
   public BallisticData getBallisticData() {
      return ProjectileConfig.getAssetMap().getAsset(this.projectileId);
   }

   /**
    * Each missing piece (command buffer, LivingEntity, UUID, TimeResource, ProjectileComponent,
    * projectile asset) ends the run quietly through nested guards, with no exception and no entity
    * added.
    */
   protected void firstRun(
      @Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler
   ) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      debug("LaunchProjectile firstRun | type=" + type + " | projectileId=" + this.projectileId + " | entityRef=" + context.getEntity() + " | owningRef="
         + context.getOwningEntity());
      if (commandBuffer == null) {
         debug("LaunchProjectile aborted: commandBuffer=null");
      } else {
         Ref<EntityStore> entityRef = context.getEntity();
         // Only living entities can launch; any other entity ends the interaction here.
         LivingEntity livingEntity = commandBuffer.getComponent(entityRef, EntityModule.get().getComponentType(LivingEntity.class));
         if (livingEntity == null) {
            debug("LaunchProjectile aborted: entity is not LivingEntity -> " + entityRef);
         } else {
            // The look transform supplies both the spawn point and the yaw and pitch, so the
            // projectile starts at the look origin facing where the entity looks.
            Transform look = TargetUtil.getLook(entityRef, commandBuffer);
            Vector3d position = look.getPosition();
            Rotation3f rotation = look.getRotation();
            // The owner UUID becomes the projectile's shooter, the filter for the fallback search
            // and the key passed to the homing mark.
            UUIDComponent uuidComponent = commandBuffer.getComponent(entityRef, UUIDComponent.getComponentType());
            if (uuidComponent == null) {
               debug("LaunchProjectile aborted: UUIDComponent missing");
            } else {
               UUID ownerUuid = uuidComponent.getUuid();
               debug("LaunchProjectile ownerUuid=" + ownerUuid);
               debugOwnerState("pre-spawn-" + this.projectileId, context, commandBuffer, entityRef);
               TimeResource timeResource = commandBuffer.getResource(TimeResource.getResourceType());
               if (timeResource == null) {
                  debug("LaunchProjectile aborted: TimeResource missing");
               } else {
                  // The holder is built off-world here and only joins the store at addEntity
                  // below.
                  Holder<EntityStore> projectileHolder = ProjectileComponent.assembleDefaultProjectile(timeResource, this.projectileId, position, rotation);
                  ProjectileComponent projectileComponent = projectileHolder.getComponent(ProjectileComponent.getComponentType());
                  if (projectileComponent == null) {
                     debug("LaunchProjectile aborted: ProjectileComponent missing");
                  } else {
                     // ensureComponent adds Intangible only when the holder lacks it, so it is
                     // present before the entity is queued.
                     projectileHolder.ensureComponent(Intangible.getComponentType());
                     // When the asset did not attach during assembly, initialize is tried once; a
                     // second null means the id does not resolve, and returning here skips shoot
                     // and addEntity.
                     if (projectileComponent.getProjectile() == null) {
                        projectileComponent.initialize();
                        if (projectileComponent.getProjectile() == null) {
                           debug("LaunchProjectile aborted: projectile asset unresolved for projectileId=" + this.projectileId);
                           return;
                        }
                     }

                     // Launch uses the same position and rotation that built the holder, with the
                     // owner UUID as shooter.
                     projectileComponent.shoot(projectileHolder, ownerUuid, position.x, position.y, position.z, rotation.yaw(), rotation.pitch());
                     // The returned ref is checked below because it may be null or not yet valid.
                     Ref<EntityStore> projectileRef = commandBuffer.addEntity(projectileHolder, AddReason.SPAWN);
                     debug("LaunchProjectile spawned | projectileId=" + this.projectileId + " | projectileRef=" + projectileRef);
                     Ref<EntityStore> markRef = projectileRef;
                     // Falls back to a spatial search so the homing mark can still be placed on
                     // the queued projectile.
                     if (projectileRef == null || !projectileRef.isValid()) {
                        markRef = this.resolveSpawnedProjectileRef(commandBuffer, entityRef, ownerUuid, this.projectileId);
                        debug("LaunchProjectile resolved fallback ref | projectileId=" + this.projectileId + " | projectileRef=" + markRef);
                     }

                     // Requiring a ProjectileComponent and no Player component keeps a wrong pick
                     // from the fallback, such as a player, from being marked.
                     boolean canMark = markRef != null
                        && markRef.isValid()
                        && commandBuffer.getComponent(markRef, ProjectileComponent.getComponentType()) != null
                        && commandBuffer.getComponent(markRef, Player.getComponentType()) == null;
                     if (canMark) {
                        // The service receives the owner's UUID and ref, the projectile ref and
                        // the asset id.
                        MjolnirThrowHomingServiceAlt.markProjectile(ownerUuid, entityRef, markRef, this.projectileId);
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

   // Finds the closest moving projectile of the given asset near the owner's position that was not created by someone else.
   private Ref<EntityStore> resolveSpawnedProjectileRef(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> ownerRef,
      @Nonnull UUID ownerUuid,
      @Nonnull String launchedProjectileId
   ) {
      // Any missing store, owner ref, owner position or spatial structure makes the search return
      // null, which leaves canMark false.
      Store<EntityStore> store = commandBuffer.getStore();
      if (store != null && ownerRef != null && ownerRef.isValid()) {
         TransformComponent ownerTransform = commandBuffer.getComponent(ownerRef, EntityModule.get().getTransformComponentType());
         if (ownerTransform != null && ownerTransform.getPosition() != null) {
            SpatialResource<Ref<EntityStore>, EntityStore> spatial = store.getResource(
               EntityModule.get().getEntitySpatialResourceType()
            );
            if (spatial != null && spatial.getSpatialStructure() != null) {
               Vector3d ownerPos = ownerTransform.getPosition();
               // The list is shared per thread, so it is cleared before use to drop leftovers and
               // again after the loop so it holds no refs once the method returns.
               List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
               refs.clear();
               // Collects refs inside a cylinder of radius REF_RESOLVE_RANGE and height
               // REF_RESOLVE_HEIGHT around the owner.
               spatial.getSpatialStructure().collectCylinder(ownerPos, REF_RESOLVE_RANGE, REF_RESOLVE_HEIGHT, refs);
               Ref<EntityStore> bestRef = null;
               double bestDistanceSq = Double.MAX_VALUE;

               for (Ref<EntityStore> ref : refs) {
                  // The owner is in its own cylinder, so it is skipped before any component
                  // lookups.
                  if (ref != null && ref.isValid() && !ref.equals(ownerRef)) {
                     ProjectileComponent projectileComponent = commandBuffer.getComponent(ref, ProjectileComponent.getComponentType());
                     // Only projectiles built from the same asset id are considered.
                     if (projectileComponent != null
                        && launchedProjectileId.equals(projectileComponent.getProjectileAssetName())) {
                        StandardPhysicsProvider physicsProvider = commandBuffer.getComponent(
                           ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()
                        );
                        // A candidate is rejected only when its creator is known and differs; a
                        // missing physics provider or a null creator still lets it through.
                        if (physicsProvider != null) {
                           UUID creatorUuid = physicsProvider.getCreatorUuid();
                           if (creatorUuid != null && !creatorUuid.equals(ownerUuid)) {
                              continue;
                           }
                        }

                        Velocity velocity = commandBuffer.getComponent(ref, EntityModule.get().getVelocityComponentType());
                        if (velocity == null || velocity.getVelocity() == null || velocity.getVelocity().length() < REF_RESOLVE_MIN_SPEED) {
                           continue;
                        }

                        TransformComponent transform = commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
                        if (transform != null && transform.getPosition() != null) {
                           // Squared distance avoids a square root and keeps the same order; with
                           // candidates at squared distances 9 and 4 the second wins, and strict
                           // less-than keeps the first of equal ones.
                           double distanceSq = ownerPos.distanceSquared(transform.getPosition());
                           if (distanceSq < bestDistanceSq) {
                              bestDistanceSq = distanceSq;
                              bestRef = ref;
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
      if (!DEBUG) {
         return;
      }
   }

   /**
    * Reads the owner's Player and Intangible components, the context's held item, section and
    * slot, and MjolnirInventoryCompat's hand item and active hotbar slot, then joins them into one
    * line for debug.
    */
   private static void debugOwnerState(String phase, InteractionContext context, CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ownerRef) {
      Player player = commandBuffer.getComponent(ownerRef, Player.getComponentType());
      // ownerEntityType is the simple class name of the Player component, or the text "null" when
      // the owner has none.
      String ownerEntityType = player == null ? "null" : player.getClass().getSimpleName();
      boolean hasIntangible = commandBuffer.getComponent(ownerRef, Intangible.getComponentType()) != null;
      ItemStack contextHeld = context.getHeldItem();
      ItemStack inventoryHand = MjolnirInventoryCompat.getItemInHand(commandBuffer, ownerRef);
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
    * Null-safe formatting; a stack with id Sword and quantity 3 becomes "Sword x3 dur=" followed
    * by its durability.
    */
   private static String stackToString(ItemStack stack) {
      if (stack == null) {
         return "null";
      } else {
         return stack.getItemId() + " x" + stack.getQuantity() + " dur=" + stack.getDurability();
      }
   }
}
