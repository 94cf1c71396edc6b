/*
 * Runs a configured explosion at an entity's position while keeping the entity's owner out of the
 * entity damage it deals. firstRun resolves the owner from the context or a projectile's creator
 * UUID. It then picks a centre pulled slightly back from any target block and chooses either a
 * projectile damage source or a shared environment one. Entity damage comes from a separate
 * cylinder query with line-of-sight checks. That query hands each target to the engine's
 * per-target routine when reflection can reach it, and uses a local falloff formula otherwise.
 * Finally the engine explosion runs on a copy of the config with entity damage switched off. The
 * config is read by field name through reflection, and one looked-up Method is cached for all
 * instances.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.ExplosionConfig;
import com.hypixel.hytale.server.core.entity.ExplosionUtils;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Explosion interaction that excludes the projectile owner from damage.
 */
public class MjolnirOwnerSafeExplode extends SimpleInstantInteraction {
   /**
    * Shared source used whenever the exploding entity is not a projectile or has no valid owner.
    */
   public static final Damage.EnvironmentSource DAMAGE_SOURCE_EXPLOSION = new Damage.EnvironmentSource("explosion");
   /**
    * Cache for the reflected engine method, filled on first use. Concurrent first calls may each
    * look it up, but they all store an equivalent Method.
    */
   private static volatile Method processTargetEntityMethod;

   /**
    * Reads the "Config" key into config. Through appendInherited, a child interaction without its
    * own Config takes its parent's.
    */
   @Nonnull
   public static final BuilderCodec<MjolnirOwnerSafeExplode> CODEC = BuilderCodec.builder(MjolnirOwnerSafeExplode.class, MjolnirOwnerSafeExplode::new, SimpleInstantInteraction.CODEC)
      .appendInherited(new KeyedCodec<>("Config", ExplosionConfig.CODEC), (interaction, config) -> interaction.config = config, interaction -> interaction.config, (interaction, parent) -> interaction.config = parent.config)
      .add()
      .documentation("Explosion that excludes the projectile owner from entity damage.")
      .build();

   /**
    * Stays null when no Config was given, and then firstRun does nothing.
    */
   private ExplosionConfig config;

   /**
    * Every check that fails returns before any damage or explosion. The direct entity damage pass
    * always runs before performExplosion.
    */
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      if (this.config == null) {
         return;
      } else {
         CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
         if (commandBuffer == null || commandBuffer.getStore() == null || commandBuffer.getStore().getExternalData() == null) {
            return;
         }
         Ref<EntityStore> entityRef = context.getEntity();
         // The owner is resolved first because both the damage source and the excluded entity
         // depend on it.
         Ref<EntityStore> ownerRef = this.resolveOwnerRef(commandBuffer, context, entityRef);

         Vector3d center = this.resolveCenter(commandBuffer, context, entityRef);
         if (center == null) {
            return;
         }

         EntityStore entityStore = commandBuffer.getStore().getExternalData();
         World world = entityStore.getWorld();
         if (world == null || world.getChunkStore() == null || world.getChunkStore().getStore() == null) {
            return;
         }

         // Example: a thrown projectile with a valid owner gets a ProjectileSource and excludes
         // the owner. The same projectile with no resolvable owner uses the environment source and
         // excludes only itself. A non-projectile entity with no owner excludes nothing.
         boolean projectileLike = this.isProjectileEntity(commandBuffer, entityRef);
         Damage.Source source = (projectileLike && ownerRef != null && ownerRef.isValid())
            ? new Damage.ProjectileSource(ownerRef, entityRef)
            : DAMAGE_SOURCE_EXPLOSION;
         Ref<EntityStore> excludeEntity = ownerRef != null && ownerRef.isValid()
            ? ownerRef
            : (projectileLike ? entityRef : null);

         // The projectile entity is passed separately so that it is skipped even when the owner,
         // not the projectile, is the excluded entity.
         this.applyDeterministicEntityDamage(commandBuffer, world, center, source, excludeEntity, entityRef);

         // The copy has damageEntities set to false, so this pass leaves entity damage to the step
         // above. If copying fails, the original config goes through unchanged.
         ExplosionUtils.performExplosion(
               source,
               center,
               new Rotation3f(),
               MjolnirOwnerSafeExplode.copyConfigWithDamageEntities(this.config, false),
               excludeEntity,
               commandBuffer,
               world.getChunkStore().getStore()
         );
      }
   }

   /**
    * Damages valid, damageable, non-invulnerable entities inside entityDamageRadius of the centre.
    * Excluded entities and the projectile itself are skipped.
    */
   private void applyDeterministicEntityDamage(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull World world,
      @Nonnull Vector3d center,
      @Nonnull Damage.Source source,
      Ref<EntityStore> excludeEntity,
      Ref<EntityStore> projectileEntity
   ) {
      // Read by name from the config. A missing field, a null config or a non-numeric value all
      // give 0, which ends the pass here.
      double radius = Math.max(0.0, this.getConfigNumber("entityDamageRadius", 0.0));
      if (radius <= 0.0) {
         return;
      }

      Store<EntityStore> store = commandBuffer.getStore();
      if (store == null) {
         return;
      }

      SpatialResource<Ref<EntityStore>, EntityStore> spatialResource =
         store.getResource(EntityModule.get().getEntitySpatialResourceType());
      if (spatialResource == null || spatialResource.getSpatialStructure() == null) {
         return;
      }

      // The list is thread-local and shared with other callers. It is cleared before filling and
      // again in finally so that neither side sees stale refs.
      List<Ref<EntityStore>> nearbyEntities = SpatialResource.getThreadLocalReferenceList();
      nearbyEntities.clear();
      // The query uses a cylinder of the given radius with height 2r+4, so a radius of 3 searches
      // a column 10 high. The spherical distance check below then narrows it.
      spatialResource.getSpatialStructure().collectCylinder(center, radius, radius * 2.0 + 4.0, nearbyEntities);
      try {
         for (Ref<EntityStore> targetRef : nearbyEntities) {
            if (targetRef == null || !targetRef.isValid()) {
               continue;
            }
            // Ref equality against a null excludeEntity is simply false, so nothing extra is
            // skipped in that case.
            if (targetRef.equals(projectileEntity) || targetRef.equals(excludeEntity)) {
               continue;
            }
            if (commandBuffer.getComponent(targetRef, Invulnerable.getComponentType()) != null) {
               continue;
            }
            if (commandBuffer.getComponent(targetRef, EntityModule.get().getDamageDataComponentType()) == null) {
               continue;
            }

            TransformComponent transform = commandBuffer.getComponent(
               targetRef,
               EntityModule.get().getTransformComponentType()
            );
            if (transform == null || transform.getPosition() == null) {
               continue;
            }

            Vector3d targetPosition = new Vector3d(transform.getPosition());
            // Distance is measured to the transform position. With radius 4, a target 1.0 away is
            // hit without any ray test, a target 3.0 away needs one clear ray, and a target 5.0
            // away is skipped.
            double directDistance = center.distance(targetPosition);
            // Within radius, and either very close or with line of sight to the target's body or head.
            if (directDistance <= radius && (directDistance <= 1.2
               || this.isRayClear(world, center, new Vector3d(targetPosition).add(0.0, 0.6, 0.0))
               || this.isRayClear(world, center, new Vector3d(targetPosition).add(0.0, 1.4, 0.0)))) {
               this.invokeEngineEntityDamage(commandBuffer, targetRef, center, source);
            }
         }
      } finally {
         nearbyEntities.clear();
      }
   }

   /**
    * A ray counts as clear when TargetUtil finds no line-of-sight-blocking block between the two
    * points. Points less than 0.0001 apart count as clear, which also avoids dividing by zero.
    */
   private boolean isRayClear(@Nonnull World world, @Nonnull Vector3d from, @Nonnull Vector3d to) {
      Vector3d direction = new Vector3d(to).sub(from);
      double distance = direction.length();
      if (distance < 0.0001) {
         return true;
      }

      // Normalising makes the final argument a length in blocks along a unit direction.
      direction.div(distance);
      return TargetUtil.getTargetBlock(
         world,
         (id, fluidId) -> BlockType.blocksLineOfSight(id),
         from.x,
         from.y,
         from.z,
         direction.x,
         direction.y,
         direction.z,
         distance
      ) == null;
   }

   /**
    * Applies the engine's own per-target explosion damage when it is reachable. Any exception from
    * the lookup or the call falls through to the local formula below.
    */
   private void invokeEngineEntityDamage(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> targetRef,
      @Nonnull Vector3d center,
      @Nonnull Damage.Source source
   ) {
      try {
         Method method = processTargetEntityMethod;
         if (method == null) {
            method = ExplosionUtils.class.getDeclaredMethod(
               "processTargetEntity",
               ExplosionConfig.class,
               Ref.class,
               Vector3d.class,
               Damage.Source.class,
               ComponentAccessor.class
            );
            method.setAccessible(true);
            processTargetEntityMethod = method;
         }
         // The target is static, so the receiver is null. It receives the original config, not the
         // copy with entity damage disabled.
         method.invoke(null, this.config, targetRef, center, source, commandBuffer);
      } catch (Exception reflectionFailure) {
         // Engine method unavailable: apply damage with distance falloff directly.
         TransformComponent transform = commandBuffer.getComponent(
            targetRef,
            EntityModule.get().getTransformComponentType()
         );
         if (transform == null || transform.getPosition() == null) {
            return;
         }

         // The floor of 0.001 keeps the division below finite when the radius is missing or zero.
         double radius = Math.max(0.001, this.getConfigNumber("entityDamageRadius", 0.0));
         double distance = center.distance(new Vector3d(transform.getPosition()));
         double baseDamage = this.getConfigNumber("entityDamage", 0.0);
         double falloff = this.getConfigNumber("entityDamageFalloff", 1.0);
         // Example: entityDamage 20, radius 5, distance 2.5 gives 1-0.5=0.5. With falloff 1 that
         // is 20×0.5=10, and with falloff 2 it is 20×0.25=5. At or beyond the radius the base
         // clamps to 0.
         float damage = (float) (baseDamage * Math.pow(Math.max(0.0, 1.0 - (distance / radius)), falloff));
         if (damage > 0.0f) {
            DamageSystems.executeDamage(
               targetRef,
               commandBuffer,
               new Damage(source, DamageCause.ENVIRONMENT, damage)
            );
         }
      }
   }

   /**
    * Looks the field up again on every call. Any failure, such as a missing field, a null config,
    * a null value or a non-Number value, returns the fallback.
    */
   private double getConfigNumber(String fieldName, double fallback) {
      try {
         Field field = ExplosionConfig.class.getDeclaredField(fieldName);
         field.setAccessible(true);
         return ((Number) field.get(this.config)).doubleValue();
      } catch (Exception ignored) {
         return fallback;
      }
   }

   /**
    * Builds a shallow copy that covers only fields declared directly on ExplosionConfig, then
    * overrides damageEntities. A null input gives null, and any failure returns the original
    * object unmodified.
    */
   private static ExplosionConfig copyConfigWithDamageEntities(ExplosionConfig original, boolean damageEntities) {
      if (original == null) {
         return null;
      }

      try {
         ExplosionConfig clone = new ExplosionConfig();
         for (Field field : ExplosionConfig.class.getDeclaredFields()) {
            // Static fields belong to the class, not the instance; writing a static final one
            // would throw.
            if (Modifier.isStatic(field.getModifiers())) {
               continue;
            }
            field.setAccessible(true);
            // Referenced objects are shared between the copy and the original, not duplicated.
            field.set(clone, field.get(original));
         }

         Field damageEntitiesField = ExplosionConfig.class.getDeclaredField("damageEntities");
         damageEntitiesField.setAccessible(true);
         damageEntitiesField.setBoolean(clone, damageEntities);
         return clone;
      } catch (Exception ignored) {
         return original;
      }
   }

   /**
    * Prefers the executing entity's position, then the target entity's, then the block above the
    * target block. Returns null when none of these exist.
    */
   private Vector3d resolveCenter(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull InteractionContext context,
      Ref<EntityStore> entityRef
   ) {
      BlockPosition targetBlock = context.getTargetBlock();
      TransformComponent transform = null;

      if (entityRef != null && entityRef.isValid()) {
         transform = commandBuffer.getComponent(entityRef, EntityModule.get().getTransformComponentType());
      }

      if (transform == null && context.getTargetEntity() != null && context.getTargetEntity().isValid()) {
         transform = commandBuffer.getComponent(context.getTargetEntity(), EntityModule.get().getTransformComponentType());
      }

      if (transform != null && transform.getPosition() != null) {
         Vector3d center = new Vector3d(transform.getPosition());
         if (targetBlock != null) {
            // Example: an entity at (2.5,1.5,0.5) against block (2,0,0) has block centre
            // (2.5,0.5,0.5). The offset is (0,1,0), so the centre becomes (2.5,1.9,0.5), 0.4 away
            // from the block.
            Vector3d targetCenter = new Vector3d(targetBlock.x + 0.5D, targetBlock.y + 0.5D, targetBlock.z + 0.5D);
            Vector3d retreat = new Vector3d(center).sub(targetCenter);
            // When the entity sits at the block centre there is no direction to retreat in, so
            // straight up is used.
            if (retreat.lengthSquared() < 1.0E-6D) {
               retreat.set(0.0D, 1.0D, 0.0D);
            }
            center.add(retreat.normalize().mul(0.4D));
         }
         return center;
      }

      if (targetBlock != null) {
         // Without a transform, the centre is placed one block above the target block's centre.
         return new Vector3d(targetBlock.x + 0.5D, targetBlock.y + 1.5D, targetBlock.z + 0.5D);
      }

      return null;
   }

   /**
    * Matches either of two projectile component types. Invalid refs or a missing archetype count
    * as not a projectile.
    */
   private boolean isProjectileEntity(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> entityRef) {
      if (entityRef == null || !entityRef.isValid()) {
         return false;
      }

      Archetype<EntityStore> archetype = commandBuffer.getArchetype(entityRef);
      if (archetype == null) {
         return false;
      }

      return archetype.contains(ProjectileModule.get().getProjectileComponentType())
         || archetype.contains(ProjectileComponent.getComponentType());
   }

   /**
    * The context's owning entity wins if valid; otherwise the creator UUID from the projectile
    * physics provider is looked up in the world. When neither works, the context owner is returned
    * as-is and may be null or invalid, so callers check isValid themselves.
    */
   private Ref<EntityStore> resolveOwnerRef(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull InteractionContext context,
      Ref<EntityStore> entityRef
   ) {
      Ref<EntityStore> ownerRef = context.getOwningEntity();
      if (ownerRef != null && ownerRef.isValid()) {
         return ownerRef;
      }

      if (entityRef == null || !entityRef.isValid()) {
         return ownerRef;
      }

      StandardPhysicsProvider physicsProvider = commandBuffer.getComponent(
         entityRef,
         ProjectileModule.get().getStandardPhysicsProviderComponentType()
      );
      if (physicsProvider == null) {
         return ownerRef;
      }

      UUID creatorUuid = physicsProvider.getCreatorUuid();
      if (creatorUuid == null || commandBuffer.getStore() == null || commandBuffer.getStore().getExternalData() == null
         || commandBuffer.getStore().getExternalData().getWorld() == null) {
         return ownerRef;
      }

      Ref<EntityStore> creatorRef = commandBuffer.getStore().getExternalData().getWorld().getEntityRef(creatorUuid);
      return creatorRef != null && creatorRef.isValid() ? creatorRef : ownerRef;
   }
}
