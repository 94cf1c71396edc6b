/*
 * Grants the resolved player one point of signature energy when a shot lands, but only if another
 * entity with a damage data component sits in a small cylinder around the impact. It finds the
 * player first (the owning entity, else the context entity), then the impact center (the target
 * block's center, else the context entity's position), then scans the entity spatial structure.
 * Any missing piece along that path ends the run with no change. The shooter and the projectile
 * itself are skipped in the scan, so the shot cannot earn energy from its own participants.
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
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * RayGunShot2: +1 SE on projectile/block impact only if at least one damageable target
 * is present near impact (excluding shooter/projectile).
 */
public class RayGunShot2MissSignatureEnergy extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<RayGunShot2MissSignatureEnergy> CODEC = BuilderCodec.builder(
            RayGunShot2MissSignatureEnergy.class,
            RayGunShot2MissSignatureEnergy::new,
            SimpleInstantInteraction.CODEC
    ).documentation("").build();

    /**
     * Radius and height of the cylinder passed to collectCylinder around the impact center; both
     * are in blocks.
     */
    private static final double IMPACT_RADIUS = 3.0;
    private static final double IMPACT_HEIGHT = 3.0;
    /**
     * Amount added to the signature energy stat on a qualifying impact; at most one addition per
     * run.
     */
    private static final float SIGNATURE_ENERGY_GAIN = 1f;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();

        Player player = resolvePlayer(commandBuffer, context);
        if (player == null) return;

        Ref<EntityStore> ownerRef = context.getOwningEntity();
        // When the owning entity is absent or stale, the player's own ref stands in, so the
        // shooter is still excluded from the target scan.
        if (ownerRef == null || !ownerRef.isValid()) {
            ownerRef = player.getReference();
        }

        // No block target and no positioned context entity means there is no impact point, so
        // nothing is granted.
        Vector3d impactCenter = resolveImpactCenter(commandBuffer, context);
        if (impactCenter == null) {
            return;
        }

        if (!hasAnyDamageableTargetInImpact(commandBuffer, context, impactCenter, ownerRef)) {
            return;
        }

        // Re-checked because the stat map is read through this ref and the player may have been
        // resolved from a different ref than ownerRef.
        Ref<EntityStore> playerRef = player.getReference();
        if (playerRef == null || !playerRef.isValid()) return;

        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap == null) return;

        // Adds to the current stat value rather than setting it, so repeated qualifying hits
        // accumulate one point each.
        statMap.addStatValue(DefaultEntityStatTypes.getSignatureEnergy(), SIGNATURE_ENERGY_GAIN);
    }

    private boolean hasAnyDamageableTargetInImpact(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context,
            @Nonnull Vector3d impactCenter,
            Ref<EntityStore> ownerRef
    ) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null) {
            return false;
        }

        SpatialResource<Ref<EntityStore>, EntityStore> spatialResource =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());
        if (spatialResource == null || spatialResource.getSpatialStructure() == null) {
            return false;
        }

        // The list is a thread-local shared buffer, so it is cleared before filling and again on
        // both exit paths to keep stale refs out of this and later queries.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        nearby.clear();
        spatialResource.getSpatialStructure().collectCylinder(impactCenter, IMPACT_RADIUS, IMPACT_HEIGHT, nearby);

        Ref<EntityStore> projectileRef = context.getEntity();
        for (Ref<EntityStore> detectedRef : nearby) {
            if (detectedRef == null || !detectedRef.isValid()) continue;
            // The projectile is excluded by ref equality, so a projectile carrying damage data
            // cannot satisfy the check by itself.
            if (projectileRef != null && projectileRef.isValid() && projectileRef.equals(detectedRef)) continue;
            if (ownerRef != null && ownerRef.isValid() && ownerRef.equals(detectedRef)) continue;

            // Presence of the damage data component is the whole test; the first match returns
            // true without looking at the rest.
            Object damageData = commandBuffer.getComponent(detectedRef, EntityModule.get().getDamageDataComponentType());
            if (damageData != null) {
                nearby.clear();
                return true;
            }
        }

        nearby.clear();
        return false;
    }

    private Vector3d resolveImpactCenter(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        BlockPosition targetBlock = context.getTargetBlock();
        if (targetBlock != null) {
            // Shifts to the block's center, e.g. block (10, 64, -3) gives center (10.5, 64.5,
            // -2.5).
            return new Vector3d(targetBlock.x + 0.5, targetBlock.y + 0.5, targetBlock.z + 0.5);
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef != null && entityRef.isValid()) {
            TransformComponent transform = commandBuffer.getComponent(entityRef, EntityModule.get().getTransformComponentType());
            if (transform != null) {
                // Copied into a new vector so the query center does not share storage with the
                // entity's live transform.
                return new Vector3d(transform.getPosition());
            }
        }

        return null;
    }

    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        // The owning entity wins; the context entity is only tried when the owner is not a valid
        // player.
        Player player = getPlayerFromRef(commandBuffer, context.getOwningEntity());
        if (player != null) return player;

        return getPlayerFromRef(commandBuffer, context.getEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;

        return commandBuffer.getComponent(ref, Player.getComponentType());
    }
}
