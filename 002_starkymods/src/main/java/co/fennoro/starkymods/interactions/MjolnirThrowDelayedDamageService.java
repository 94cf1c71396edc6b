/*
 * Applies a throw's damage to a target after a delay, on the target world's thread. scheduleDamage
 * captures both entities' UUIDs up front and waits on a timed future. applyDamage then re-resolves
 * the refs and first tries to start the named root interaction from the owner against the target.
 * Only when that chain does not start does it subtract configured, weather-scaled damage from the
 * target's health directly. The one piece of shared state is a flag that limits chain failure
 * logging to a single message.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

final class MjolnirThrowDelayedDamageService {
    /**
     * Set after the first chain failure message so that later failures stay silent. It is volatile
     * so the write is visible across threads.
     */
    private static volatile boolean chainFailureLogged = false;

    private MjolnirThrowDelayedDamageService() {}

    /**
     * Overload that uses the Secondary interaction type.
     */
    static void scheduleDamage(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ownerRef, Ref<EntityStore> targetRef,
                               @Nonnull String rootId, @Nonnull String damageConfigKey, long delayMs) {
        scheduleDamage(commandBuffer, ownerRef, targetRef, rootId, damageConfigKey, delayMs, InteractionType.Secondary);
    }

    /**
     * Does nothing when the command buffer or a valid target is missing, or when the target's
     * store has no world. The owner may be null; its UUID is then read from the target's store and
     * comes back null.
     */
    static void scheduleDamage(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ownerRef, Ref<EntityStore> targetRef,
                               @Nonnull String rootId, @Nonnull String damageConfigKey, long delayMs,
                               @Nonnull InteractionType interactionType) {
        if (commandBuffer == null || targetRef == null || !targetRef.isValid()) {
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        World world = targetStore == null || targetStore.getExternalData() == null
                ? null
                : targetStore.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        // The UUIDs are captured now so applyDamage can find the entities again by UUID if their
        // refs are no longer valid after the delay.
        UUID ownerUuid = getEntityUuid(ownerRef != null ? ownerRef.getStore() : targetStore, ownerRef);
        UUID targetUuid = getEntityUuid(targetStore, targetRef);
        // Completes after the delay, then applies the damage on the world's thread
        CompletableFuture<Void> timer = new CompletableFuture<>();
        // Nothing else completes this future, so completeOnTimeout fires after delayMs, with
        // negative delays made 0. thenRunAsync then runs applyDamage with the world as its
        // executor.
        timer.completeOnTimeout(null, Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
                .thenRunAsync(() -> applyDamage(
                        targetStore,
                        ownerRef,
                        ownerUuid,
                        targetRef,
                        targetUuid,
                        rootId,
                        damageConfigKey,
                        interactionType
                ), world);
    }

    /**
     * Runs after the delay. If the target cannot be resolved to a valid ref in this store, no
     * damage is applied.
     */
    private static void applyDamage(Store<EntityStore> store, Ref<EntityStore> ownerRef, UUID ownerUuid, Ref<EntityStore> targetRef, UUID targetUuid,
                                    @Nonnull String rootId, @Nonnull String damageConfigKey, @Nonnull InteractionType interactionType) {
        if (store == null) {
            return;
        }

        // An owner that cannot be resolved becomes null. That makes the interaction attempt return
        // false and leads to the direct fallback.
        Ref<EntityStore> resolvedOwnerRef = resolveEntityRef(store, ownerRef, ownerUuid);
        Ref<EntityStore> resolvedTargetRef = resolveEntityRef(store, targetRef, targetUuid);
        if (resolvedTargetRef == null || !resolvedTargetRef.isValid()) {
            return;
        }

        if (tryExecuteDamageRoot(store, resolvedOwnerRef, resolvedTargetRef, rootId, interactionType)) {
            return;
        }

        // Fallback when the damage interaction chain could not be started
        EntityStatMap statMap = store.getComponent(resolvedTargetRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }
        // A missing damage config gives 0.0 raw damage. The value is scaled with the owner's
        // weather bonus, and only a positive result is subtracted from health.
        double rawDamage = ConfigManager.getDamageConfig() != null
                ? ConfigManager.getDamageConfig().get(damageConfigKey)
                : 0.0;
        float damage = MjolnirWeatherDamageBonus.scaleDamage(store, resolvedOwnerRef, rawDamage);
        if (damage <= 0.0f) {
            return;
        }
        statMap.subtractStatValue(DefaultEntityStatTypes.getHealth(), damage);
    }

    /**
     * Starts the root interaction rootId from the owner, with the target stored as TARGET_ENTITY,
     * and returns whether the chain started. Returns false when a ref is missing or invalid, the
     * root asset or the owner's interaction manager is absent, the owner is in no chunk, or
     * tryStartChain throws.
     */
    static boolean tryExecuteDamageRoot(Store<EntityStore> store, Ref<EntityStore> ownerRef,
                                        Ref<EntityStore> targetRef, @Nonnull String rootId,
                                        @Nonnull InteractionType interactionType) {
        if (store == null || ownerRef == null || !ownerRef.isValid() || targetRef == null || !targetRef.isValid()) {
            return false;
        }

        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction == null) {
            return false;
        }

        InteractionManager interactionManager = getInteractionManager(store, ownerRef);
        if (interactionManager == null) {
            return false;
        }

        // An array cell lets the chunk lambda report its result, because a lambda cannot assign a
        // local. Once it is set, the remaining chunks are skipped.
        boolean[] started = new boolean[]{false};
        // Searches the chunks for the one holding the owner, so the chain is started with that
        // chunk's command buffer.
        store.forEachChunk((chunk, cmdBuffer) -> {
            if (started[0]) {
                return;
            }
            for (int i = 0; i < chunk.size(); i++) {
                Ref<EntityStore> chainRef = chunk.getReferenceTo(i);
                if (chainRef != null && chainRef.isValid() && chainRef.equals(ownerRef)) {
                    InteractionContext context = InteractionContext.forInteraction(
                            interactionManager,
                            ownerRef,
                            interactionType,
                            cmdBuffer
                    );
                    context.getMetaStore().putMetaObject(Interaction.TARGET_ENTITY, targetRef);
                    try {
                        started[0] = interactionManager.tryStartChain(
                                ownerRef,
                                cmdBuffer,
                                interactionType,
                                context,
                                rootInteraction
                        );
                    } catch (RuntimeException exception) {
                        if (!chainFailureLogged) {
                            chainFailureLogged = true;
                            System.out.println("[Mjolnir] Delayed damage chain skipped after runtime failure: " + exception.getMessage());
                        }
                        started[0] = false;
                    }
                    // Once the owner's entry is handled, the rest of this chunk is skipped whether
                    // or not the chain started.
                    return;
                }
            }
        });
        return started[0];
    }

    /**
     * Uses the given ref while it is valid and belongs to this store. Otherwise it looks the UUID
     * up in the store's world and accepts the result only if it is valid and in the same store.
     */
    private static Ref<EntityStore> resolveEntityRef(Store<EntityStore> store, Ref<EntityStore> entityRef, UUID entityUuid) {
        if (entityRef != null && entityRef.isValid() && entityRef.getStore() == store) {
            return entityRef;
        }
        if (entityUuid == null || store.getExternalData() == null || store.getExternalData().getWorld() == null) {
            return null;
        }

        Ref<EntityStore> resolved = store.getExternalData().getWorld().getEntityRef(entityUuid);
        return resolved != null && resolved.isValid() && resolved.getStore() == store ? resolved : null;
    }

    /**
     * Returns null instead of throwing when the ref is unusable or the component read fails with
     * one of the caught exceptions.
     */
    private static UUID getEntityUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) {
            return null;
        }
        try {
            UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
            return uuidComponent == null ? null : uuidComponent.getUuid();
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Accepts only refs from this same store. Lookup failures of the caught kinds give null.
     */
    private static InteractionManager getInteractionManager(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid() || ref.getStore() != store) {
            return null;
        }
        try {
            return store.getComponent(ref, InteractionModule.get().getInteractionManagerComponent());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }
}
