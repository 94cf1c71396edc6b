/*
 * Returns a called hammer to its owner on the alt path. It clears the calling effects from the
 * owner, plays a catch sound at most once per owner in a three-second window, and restores the
 * main-hand item through MjolnirCallNEW. It then schedules follow-up inventory restore passes and
 * three delayed pose clears. restoreToOwnerAndRemoveProjectiles wraps restoreToOwner and then
 * queues each still-valid projectile for removal with no delay. Each entry point first checks that
 * the owner ref is valid and belongs to the given store. The state shared across calls is a
 * per-owner timestamp map for sound dedup and a flag that limits root-trigger failure logging to
 * one message.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class MjolnirCatchAlt {

    private static final boolean DEBUG = false;
    private static final String LOG_PREFIX = "[MjolnirCatchAltDebug] ";
    private static final String CALL_MOVEMENT_EFFECT_ID = "Mjolnir_Call_Movement";
    private static final String CALL_MOVEMENT_O_EFFECT_ID = "Mjolnir_Call_Movement_O";
    private static final String CALL_LONG_SOUND_EFFECT_ID = "Mjolnir_Call_Long_Sound_Alt";
    private static final String CALL_RETURN_SLOT_LOCK_EFFECT_ID = "Mjolnir_Call_Return_Slot_Lock_Alt";
    private static final String CATCH_SOUND_ROOT_ID = "Root_Mjolnir_Call_Catch_Sounds_Alt";
    /**
     * Each delay starts its own timer measured from the catch, not from the previous pass, so the
     * pose clears run roughly 500, 650 and 800 ms after restoreToOwner returns.
     */
    private static final long[] CLEAR_CALLING_ANIMATION_DELAY_MS = {500L, 650L, 800L};
    private static final long CATCH_SOUND_DEDUP_WINDOW_MS = 3_000L;
    /**
     * Keyed by owner UUID, holding the System.currentTimeMillis value of the last catch sound
     * actually played; concurrent map because callers may run on different threads.
     */
    private static final Map<UUID, Long> RECENT_CATCH_SOUNDS = new ConcurrentHashMap<>();
    /**
     * Set when the first RuntimeException from starting the catch-sound chain is printed, so later
     * failures of the same kind stay silent.
     */
    private static volatile boolean rootTriggerFailureLogged;

    private MjolnirCatchAlt() {
    }

    static void restoreToOwnerAndRemoveProjectiles(Store<EntityStore> store,
                                                   Ref<EntityStore> ownerRef,
                                                   Iterable<Ref<EntityStore>> projectileRefs) {
        // An owner that is invalid or from another store stops everything here, including
        // projectile removal.
        if (!isResolvableRef(store, ownerRef)) {
            return;
        }

        debug("restoreToOwnerAndRemoveProjectiles | owner=" + getEntityUuid(store, ownerRef));
        restoreToOwner(store, ownerRef);

        // A null projectile collection still leaves the owner restored; only the removal step is
        // skipped.
        if (projectileRefs == null) {
            return;
        }

        for (Ref<EntityStore> projectileRef : projectileRefs) {
            if (!isResolvableRef(store, projectileRef)) {
                continue;
            }

            // The UUID may be null when the component is absent or the lookup throws on a stale
            // ref; the removal is still scheduled with a null UUID.
            UUIDComponent uuidComponent = getUuidComponent(store, projectileRef);
            UUID projectileUuid = uuidComponent == null ? null : uuidComponent.getUuid();
            // The last argument is zero, so every valid projectile is queued for removal without
            // delay.
            MjolnirSafeRemoveProjectile.scheduleSafeRemoval(store, projectileRef, projectileUuid, 0L);
        }
    }

    static void restoreToOwner(Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        if (!isResolvableRef(store, ownerRef)) {
            return;
        }

        // Mark the caller as using the alt variant before restoring.
        MjolnirCallNEW.markCallerMetadataForAlt(store, ownerRef);

        // Effects are cleared before the sound and the item restore, so the movement and slot-lock
        // effects are gone by the time the main-hand item is put back.
        clearCallEffects(store, ownerRef);
        triggerCatchSoundIfNeeded(store, ownerRef);

        // The restore result is only logged; retry passes and the pose clear below are scheduled
        // whether or not it succeeded.
        boolean restored = MjolnirCallNEW.restoreCurrentMainHandItem(store, ownerRef);
        debug("restoreToOwner | owner=" + getEntityUuid(store, ownerRef) + " | restored=" + restored);

        // Retry passes need both a reachable world and an owner UUID; without either, only the
        // immediate restore above takes effect.
        if (store.getExternalData() != null && store.getExternalData().getWorld() != null) {
            UUIDComponent uuidComponent = getUuidComponent(store, ownerRef);
            UUID ownerUuid = uuidComponent == null ? null : uuidComponent.getUuid();
            if (ownerUuid != null) {
                MjolnirCallNEW.scheduleAltInventoryRestoreRetryPasses(
                        store.getExternalData().getWorld(),
                        ownerUuid);
            }
        }

        scheduleCatchAnimationClear(store, ownerRef);
    }

    /**
     * Example: a sound at t=10,000 stores 10,000; a catch at 12,500 is 2,500 later, below 3,000,
     * so it is skipped and the stamp is not refreshed; a catch at 13,000 is exactly 3,000 later,
     * not below, so it plays and stores 13,000.
     */
    private static void triggerCatchSoundIfNeeded(Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        UUID ownerUuid = getEntityUuid(store, ownerRef);
        // With no UUID there is nothing to key the dedup on, so the sound plays on every call.
        if (ownerUuid == null) {
            triggerRootInteraction(store, ownerRef, CATCH_SOUND_ROOT_ID);
            return;
        }

        long now = System.currentTimeMillis();
        Long lastSoundMs = RECENT_CATCH_SOUNDS.get(ownerUuid);
        if (lastSoundMs != null && (now - lastSoundMs) < CATCH_SOUND_DEDUP_WINDOW_MS) {
            return;
        }

        RECENT_CATCH_SOUNDS.put(ownerUuid, now);
        triggerRootInteraction(store, ownerRef, CATCH_SOUND_ROOT_ID);
    }

    /**
     * A missing effect controller or asset map removes nothing and raises no error.
     */
    private static void clearCallEffects(Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        EffectControllerComponent effectController = getEffectControllerComponent(store, ownerRef);
        if (effectController == null) {
            return;
        }

        IndexedLookupTableAssetMap<String, EntityEffect> effectMap = EntityEffect.getAssetMap();
        if (effectMap == null) {
            return;
        }

        removeEffectIfActive(effectController, ownerRef, store, effectMap, CALL_MOVEMENT_EFFECT_ID);
        removeEffectIfActive(effectController, ownerRef, store, effectMap, CALL_MOVEMENT_O_EFFECT_ID);
        removeEffectIfActive(effectController, ownerRef, store, effectMap, CALL_LONG_SOUND_EFFECT_ID);
        removeEffectIfActive(effectController, ownerRef, store, effectMap, CALL_RETURN_SLOT_LOCK_EFFECT_ID);
    }

    private static void removeEffectIfActive(EffectControllerComponent effectController,
                                             Ref<EntityStore> ownerRef,
                                             Store<EntityStore> store,
                                             IndexedLookupTableAssetMap<String, EntityEffect> effectMap,
                                             String effectId) {
        // An effect id absent from the asset map yields -1 and is skipped, as is an effect that is
        // not currently active.
        int effectIndex = effectMap.getIndexOrDefault(effectId, -1);
        if (effectIndex < 0 || !hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        forceRemoveEffect(effectController, ownerRef, store, effectIndex);
    }

    /**
     * Escalates through removal calls: the default overload, then COMPLETE, INFINITE and DURATION
     * behaviours, re-checking the active list after each and stopping as soon as the effect is
     * gone. The final DURATION call is not re-checked.
     */
    private static void forceRemoveEffect(EffectControllerComponent effectController,
                                          Ref<EntityStore> ownerRef,
                                          Store<EntityStore> store,
                                          int effectIndex) {
        effectController.removeEffect(ownerRef, effectIndex, store);
        if (!hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        effectController.removeEffect(ownerRef, effectIndex, RemovalBehavior.COMPLETE, store);
        if (!hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        effectController.removeEffect(ownerRef, effectIndex, RemovalBehavior.INFINITE, store);
        if (!hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        effectController.removeEffect(ownerRef, effectIndex, RemovalBehavior.DURATION, store);
    }

    /**
     * Linear scan of the controller's active indexes; a null or empty array counts as not active.
     */
    private static boolean hasActiveEffect(EffectControllerComponent effectController, int effectIndex) {
        int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
        if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
            return false;
        }

        for (int activeEffectIndex : activeEffectIndexes) {
            if (activeEffectIndex == effectIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the world and the owner UUID are captured; each timer looks the entity up again by
     * UUID, so it acts on whichever ref holds that UUID when it fires and skips if none is valid.
     */
    private static void scheduleCatchAnimationClear(Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        if (!isResolvableRef(store, ownerRef) || store.getExternalData() == null) {
            return;
        }

        World world = store.getExternalData().getWorld();
        UUIDComponent uuidComponent = getUuidComponent(store, ownerRef);
        UUID ownerUuid = uuidComponent == null ? null : uuidComponent.getUuid();
        if (world == null || ownerUuid == null) {
            return;
        }

        for (long delayMs : CLEAR_CALLING_ANIMATION_DELAY_MS) {
            // completeOnTimeout completes the empty future after the delay, and thenRunAsync with
            // the world as executor runs the body on the world's executor rather than the timer
            // thread.
            CompletableFuture<Void> timer = new CompletableFuture<>();
            timer.completeOnTimeout(null, delayMs, TimeUnit.MILLISECONDS)
                    .thenRunAsync(() -> {
                        // A world that has shut down before the delay expires gets no pose clear.
                        if (!world.isAlive()) {
                            return;
                        }

                        Ref<EntityStore> currentOwnerRef = world.getEntityRef(ownerUuid);
                        if (currentOwnerRef == null || !currentOwnerRef.isValid()) {
                            return;
                        }

                        Store<EntityStore> currentStore = currentOwnerRef.getStore();
                        // Guards against the looked-up ref pointing at a store other than the one
                        // it reports, matching the check used on every other entry point.
                        if (!isResolvableRef(currentStore, currentOwnerRef)) {
                            return;
                        }

                        triggerCatchAnimationClear(world, currentStore, currentOwnerRef);
                    }, world);
        }
    }

    private static void triggerCatchAnimationClear(World world, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        MjolnirCallNEW.clearCallPoseAnimation(world, store, ownerRef);
    }

    /**
     * Silently does nothing when the root asset is missing or the owner ref is not resolvable in
     * this store.
     */
    private static void triggerRootInteraction(Store<EntityStore> store, Ref<EntityStore> ownerRef, String rootInteractionId) {
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootInteractionId);
        if (!isResolvableRef(store, ownerRef) || rootInteraction == null) {
            return;
        }

        // Walks every chunk of entities that have a Player component to find the one equal to
        // ownerRef, so an owner that is not a player never hears the catch sound; the chain starts
        // through the chunk's command buffer.
        store.forEachChunk(Player.getComponentType(), (chunk, commandBuffer) -> {
            for (int index = 0; index < chunk.size(); index++) {
                Ref<EntityStore> playerRef = chunk.getReferenceTo(index);
                if (playerRef == null || !playerRef.isValid() || !playerRef.equals(ownerRef)) {
                    continue;
                }

                InteractionManager interactionManager = commandBuffer.getComponent(
                        playerRef,
                        InteractionModule.get().getInteractionManagerComponent());
                if (interactionManager == null) {
                    continue;
                }

                try {
                    InteractionContext context = InteractionContext.forInteraction(
                            interactionManager, playerRef, InteractionType.Secondary, commandBuffer);
                    interactionManager.tryStartChain(playerRef, commandBuffer, InteractionType.Secondary, context, rootInteraction);
                } catch (RuntimeException exception) {
                    if (!rootTriggerFailureLogged) {
                        rootTriggerFailureLogged = true;
                        System.out.println("[Mjolnir] Catch alt root trigger skipped after runtime failure: "
                                + exception.getMessage());
                    }
                }
                // Returns from the per-chunk lambda after the match, ending this chunk's scan;
                // later chunks are still visited but cannot match the same ref.
                return;
            }
        });
    }

    /**
     * Requires the ref's own store to be the identical store instance, not merely an equal one.
     */
    private static boolean isResolvableRef(Store<EntityStore> store, Ref<EntityStore> ref) {
        return store != null && ref != null && ref.isValid() && ref.getStore() == store;
    }

    /**
     * Lookups on stale or out-of-range refs throw these exceptions; they are mapped to null so
     * callers treat them as a missing component.
     */
    private static UUIDComponent getUuidComponent(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            return store.getComponent(ref, UUIDComponent.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    private static EffectControllerComponent getEffectControllerComponent(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            return store.getComponent(ref, EffectControllerComponent.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Returns null for both a missing component and a failed lookup, which callers use to skip
     * UUID-keyed steps.
     */
    private static UUID getEntityUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        UUIDComponent uuidComponent = getUuidComponent(store, ref);
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    private static void debug(String message) {
    }
}
