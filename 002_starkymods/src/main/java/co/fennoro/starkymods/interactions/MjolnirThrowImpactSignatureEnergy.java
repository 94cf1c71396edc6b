/*
 * Grants Signature Energy to the throwing player when a Mjolnir throw lands with at least one
 * damageable entity in a cylinder around the impact point. Each run finds the player and owner,
 * works out the impact center, scans the spatial index for a target other than the projectile and
 * owner, and then queues the gain under the player's UUID. Queued gains go into static concurrent
 * maps shared by all instances, and each player has at most one pending flush at a time. That
 * flush runs 75 ms later on the world's executor and adds the summed amount to the player's stat
 * map in one call.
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
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MjolnirThrowImpactSignatureEnergy extends SimpleInstantInteraction {
    /**
     * Length of the batching window: with 1.0 per impact, three impacts queued within 75 ms of the
     * first reach the stat map as one add of 3.0.
     */
    private static final long HUD_BATCH_DELAY_MS = 75L;
    /**
     * Running total per player UUID, summed with merge until the flush removes it.
     */
    private static final Map<UUID, Float> PENDING_GAIN = new ConcurrentHashMap<>();
    /**
     * Latest ref and store per player; put overwrites, so the flush uses the values from the most
     * recent impact.
     */
    private static final Map<UUID, Ref<EntityStore>> PENDING_PLAYER_REFS = new ConcurrentHashMap<>();
    private static final Map<UUID, Store<EntityStore>> PENDING_STORES = new ConcurrentHashMap<>();
    /**
     * Per-player flag holding TRUE while a flush timer is pending; its presence is what stops a
     * second timer from being scheduled.
     */
    private static final Map<UUID, Boolean> FLUSH_SCHEDULED = new ConcurrentHashMap<>();

    /**
     * Adds no fields of its own; decoding goes through the base instant-interaction codec.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirThrowImpactSignatureEnergy> CODEC = BuilderCodec.builder(
            MjolnirThrowImpactSignatureEnergy.class,
            MjolnirThrowImpactSignatureEnergy::new,
            SimpleInstantInteraction.CODEC
    ).documentation("").build();

    /**
     * Radius and height of the cylinder passed to collectCylinder around the impact center.
     */
    private static final double IMPACT_RADIUS = 1.8d;
    private static final double IMPACT_HEIGHT = 2.0d;

    // Signature Energy granted per impact that reaches a damageable target.
    private static final float SIGNATURE_ENERGY_GAIN = 1.0f;

    /**
     * Order matters: the player must be known before the owner fallback, and the target check must
     * pass before anything is queued, so a throw that hits nothing grants nothing.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();

        Player player = resolvePlayer(commandBuffer, context);
        if (player == null) return;

        Ref<EntityStore> ownerRef = context.getOwningEntity();
        // Falling back to the player's own ref keeps the thrower out of the target scan when the
        // context has no valid owner.
        if (ownerRef == null || !ownerRef.isValid()) {
            ownerRef = player.getReference();
        }

        Vector3d impactCenter = resolveImpactCenter(commandBuffer, context);
        if (impactCenter == null) return;

        // Only grant when there is at least one damageable target in the impact area.
        if (!hasAnyDamageableTargetInImpact(commandBuffer, context, impactCenter, ownerRef)) {
            return;
        }

        Ref<EntityStore> playerRef = player.getReference();
        if (playerRef == null || !playerRef.isValid()) return;

        // Players without a stat map are skipped here; the flush checks for the stat map again
        // because it may be gone by then.
        if (commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType()) == null) return;

        queueSignatureEnergyGain(commandBuffer, playerRef, SIGNATURE_ENERGY_GAIN);
    }

    private void queueSignatureEnergyGain(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> playerRef,
                                          float amount) {
        // Needs external data later to reach the world that runs the delayed flush.
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || store.getExternalData() == null) return;

        // Prefers the UUID from PlayerRef and falls back to UUIDComponent; with neither, the gain
        // is dropped because every pending map is keyed by UUID.
        PlayerRef playerState = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        UUID playerUuid = playerState != null ? playerState.getUuid() : null;
        if (playerUuid == null) {
            UUIDComponent uuidComponent = commandBuffer.getComponent(playerRef, UUIDComponent.getComponentType());
            playerUuid = uuidComponent != null ? uuidComponent.getUuid() : null;
        }
        if (playerUuid == null) return;

        PENDING_GAIN.merge(playerUuid, amount, Float::sum);
        PENDING_PLAYER_REFS.put(playerUuid, playerRef);
        PENDING_STORES.put(playerUuid, store);

        // A non-null result means a flush is already pending for this player; the amount just
        // merged rides on that flush.
        if (FLUSH_SCHEDULED.putIfAbsent(playerUuid, Boolean.TRUE) != null) return;

        World world = store.getExternalData().getWorld();
        // Without a world no timer can run, so the flag is cleared; the merged gain stays in
        // PENDING_GAIN and is added by the next successful flush.
        if (world == null) {
            FLUSH_SCHEDULED.remove(playerUuid);
            return;
        }

        // Effectively final copy for the lambda, since playerUuid is reassigned above.
        UUID queuedPlayerUuid = playerUuid;
        // Nothing else completes this future; completeOnTimeout finishes it after the delay, and
        // thenRunAsync then runs the flush with the World as its Executor.
        CompletableFuture<Void> timer = new CompletableFuture<>();
        timer.completeOnTimeout(null, HUD_BATCH_DELAY_MS, TimeUnit.MILLISECONDS)
                .thenRunAsync(() -> flushQueuedGain(queuedPlayerUuid), world);
    }

    /**
     * Removes all pending state for the player before applying it, so a later impact starts a
     * fresh batch and schedules a new timer.
     */
    private void flushQueuedGain(@Nonnull UUID playerUuid) {
        FLUSH_SCHEDULED.remove(playerUuid);

        Float pendingAmount = PENDING_GAIN.remove(playerUuid);
        Ref<EntityStore> playerRef = PENDING_PLAYER_REFS.remove(playerUuid);
        Store<EntityStore> store = PENDING_STORES.remove(playerUuid);
        // Because the entries are already removed, any missing or invalid piece, or a total that
        // is not positive, discards the batch.
        if (pendingAmount == null || pendingAmount <= 0.0f || playerRef == null || !playerRef.isValid() || store == null) {
            return;
        }

        // Map the queued ref onto the store captured at queue time, looking the player up by UUID if needed.
        Ref<EntityStore> resolvedPlayerRef = resolveCurrentPlayerRef(store, playerRef, playerUuid);
        if (resolvedPlayerRef == null) return;

        // A null map, including one from a failed lookup, drops the batch without applying it.
        EntityStatMap statMap = getEntityStatMapComponent(store, resolvedPlayerRef);
        if (statMap == null) return;
        statMap.addStatValue(DefaultEntityStatTypes.getSignatureEnergy(), pendingAmount);
    }

    /**
     * Returns true at the first candidate that has damage data; the projectile entity and the
     * owner never count.
     */
    private boolean hasAnyDamageableTargetInImpact(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                   @Nonnull InteractionContext context,
                                                   @Nonnull Vector3d impactCenter,
                                                   Ref<EntityStore> ownerRef) {
        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null) return false;

        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());
        if (spatial == null || spatial.getSpatialStructure() == null) return false;

        // The list is shared per thread, so it is cleared before the query and again on both
        // return paths to keep stale refs out of other callers.
        List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
        refs.clear();

        spatial.getSpatialStructure().collectCylinder(impactCenter, IMPACT_RADIUS, IMPACT_HEIGHT, refs);

        Ref<EntityStore> projectileRef = context.getEntity();
        for (Ref<EntityStore> ref : refs) {
            if (ref == null || !ref.isValid()) continue;
            // Skips the projectile itself and the owner, so hitting only the thrower grants
            // nothing.
            if (projectileRef != null && projectileRef.isValid() && projectileRef.equals(ref)) continue;
            if (ownerRef != null && ownerRef.isValid() && ownerRef.equals(ref)) continue;

            // Only count entities that can take damage.
            Object damageData = commandBuffer.getComponent(ref, EntityModule.get().getDamageDataComponentType());
            if (damageData != null) {
                refs.clear();
                return true;
            }
        }

        refs.clear();
        return false;
    }

    /**
     * A target block wins: its center is the block coordinates plus 0.5, so block (10, 64, -3)
     * gives (10.5, 64.5, -2.5). Without a target block it copies the context entity's transform
     * position, and it returns null when neither is available.
     */
    private Vector3d resolveImpactCenter(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         @Nonnull InteractionContext context) {
        BlockPosition targetBlock = context.getTargetBlock();
        if (targetBlock != null) {
            return new Vector3d(
                    targetBlock.x + 0.5d,
                    targetBlock.y + 0.5d,
                    targetBlock.z + 0.5d
            );
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef == null || !entityRef.isValid()) return null;

        TransformComponent transformComponent = commandBuffer.getComponent(entityRef, EntityModule.get().getTransformComponentType());
        if (transformComponent == null) return null;
        return new Vector3d(transformComponent.getPosition());
    }

    /**
     * Checks the owning entity first and then the context entity, returning whichever carries a
     * Player component.
     */
    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull InteractionContext context) {
        Player player = getPlayerFromRef(commandBuffer, context.getOwningEntity());
        if (player != null) return player;
        return getPlayerFromRef(commandBuffer, context.getEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                    Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Returns the queued ref when it already belongs to the captured store; otherwise it looks the
     * UUID up in that store's world and accepts the result only if it is valid and belongs to the
     * same store.
     */
    private Ref<EntityStore> resolveCurrentPlayerRef(@Nonnull Store<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> playerRef,
                                                     @Nonnull UUID playerUuid) {
        if (playerRef.getStore() == store) return playerRef;

        if (store.getExternalData() == null || store.getExternalData().getWorld() == null) return null;
        Ref<EntityStore> resolvedRef = store.getExternalData().getWorld().getEntityRef(playerUuid);
        if (resolvedRef == null || !resolvedRef.isValid() || resolvedRef.getStore() != store) return null;
        return resolvedRef;
    }

    /**
     * A ref whose slot is no longer usable can throw here; those two exceptions become null so the
     * flush skips quietly.
     */
    private EntityStatMap getEntityStatMapComponent(@Nonnull Store<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> playerRef) {
        try {
            return store.getComponent(playerRef, EntityStatMap.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }
}
