/*
 * Turns a hammer "call" placeholder in a player's inventory back into a real hammer item, and
 * handles the movement effects and action-slot animation around the call. A call tags the
 * placeholder's BSON metadata with a marker: a random value for a normal call, or an alt marker
 * plus a per-player snapshot of the thrown item. Restore passes later find the tagged placeholder,
 * rebuild the hammer from its metadata and durability, and write it into the same slot. Timed work
 * uses CompletableFuture timeouts continued on the World executor, and each timed pass looks the
 * player up again by UUID before touching the store. Two static concurrent maps keyed by player
 * UUID are shared across all calls: pending alt return snapshots and the start times of clear
 * animations.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.entities.PlayAnimation;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * An instant interaction whose first run turns the tracked hotbar placeholder back into a hammer;
 * the static methods are entry points for the call flow, restore passes and animation helpers.
 */
public class MjolnirCallNEW extends SimpleInstantInteraction {
    private static final boolean DEBUG = false;
    private static final String LOG_PREFIX = "[MjolnirCallDebug] ";
    /**
     * Default return item id, and the fallback that readOriginItemId uses whenever the stored
     * origin id is missing or not accepted.
     */
    private static final String RETURNED_ITEM_ID = "Weapon_Mjolnir_Starky";
    /**
     * Metadata key that holds which hammer the placeholder came from; readOriginItemId reads and
     * removes it, and sanitizeReturnMetadata drops it from alt snapshots.
     */
    public static final String ORIGIN_ITEM_ID_METADATA_KEY = "_MjolnirOriginItemId";

    private static final String CALLING_ITEM_ID = "Weapon_Mjolnir_Calling_Starky";
    /**
     * The normal-call marker holds a random UUID string, and a restore only takes the placeholder
     * whose value matches exactly.
     */
    static final String CALL_METADATA_MARKER_KEY = "_MjolnirCallMarker";
    /**
     * The alt marker also gets a random value, but restoreAltInventoryItem ignores the value and
     * takes the first placeholder that has the key.
     */
    static final String CALL_ALT_METADATA_MARKER_KEY = "_MjolnirCallAltMarker";
    private static final String CALL_MOVEMENT_EFFECT_ID = "Mjolnir_Call_Movement";
    private static final String CALL_MOVEMENT_O_EFFECT_ID = "Mjolnir_Call_Movement_O";
    private static final String CALL_RETURN_SLOT_LOCK_EFFECT_ID = "Mjolnir_Call_Return_Slot_Lock_Alt";
    private static final String MJOLNIR_ITEM_ANIMATIONS_ID = "Mjolnir_Animations";
    private static final String CALLING_ANIMATION_ID = "MjolnirCalling";
    private static final String CLEAR_ANIMATION_ID = "MjolnirCallClear";
    /**
     * Time between starting the clear animation and emptying the Action slot.
     */
    private static final long CLEAR_ANIMATION_SLOT_DELAY_MS = 900L;
    /**
     * Window in which a second request to start the clear animation is skipped; the entry is
     * removed when the slot is cleared, so it mainly covers requests that arrive before the 900 ms
     * slot clear runs.
     */
    private static final long CLEAR_ANIMATION_REPLAY_GUARD_MS = 1_200L;
    /**
     * Three clear passes, all scheduled at once, so they fire 500, 650 and 800 ms after
     * scheduling, not one after another.
     */
    private static final long[] CALLING_ANIMATION_CLEAR_RETRY_DELAYS_MS = new long[]{500L, 650L, 800L};
    /**
     * Five restore retries scheduled together, each measured from the moment of scheduling: 50,
     * 100, 150, 250 and 400 ms.
     */
    private static final long[] INVENTORY_RESTORE_RETRY_DELAYS_MS = new long[]{50L, 100L, 150L, 250L, 400L};
    /**
     * Delay between scheduling a normal call and running finalizeNormalCallIfMatching.
     */
    private static final long NORMAL_CALL_FINALIZE_DELAY_MS = 700L;
    /**
     * Latest alt return snapshot per player; a new capture replaces the older one, and nothing in
     * this class removes entries.
     */
    private static final Map<UUID, PendingAltReturnItem> PENDING_ALT_RETURN_ITEMS = new ConcurrentHashMap<>();
    /**
     * Wall-clock time in ms at which each player's clear animation last started;
     * shouldStartClearAnimation reads it and clearPlayerActionSlot removes it.
     */
    private static final Map<UUID, Long> RECENT_CLEAR_ANIMATION_STARTS = new ConcurrentHashMap<>();

    /**
     * Adds no fields of its own: it builds through the no-argument constructor and inherits the
     * base instant-interaction codec.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirCallNEW> CODEC = BuilderCodec.builder(
            MjolnirCallNEW.class, MjolnirCallNEW::new, SimpleInstantInteraction.CODEC).documentation("")
            .build();

    /**
     * Snapshot of the thrown item taken when an alt call starts, used to put the hammer back into
     * the same hotbar slot; a durability of NaN means the source had no usable durability.
     */
    private record PendingAltReturnItem(byte hotbarSlot,
                                        @Nullable BsonDocument metadata,
                                        double durability,
                                        @Nonnull String returnItemId) {
        /**
         * Builds a single item with the stored metadata, and applies durability only when it is
         * finite and at least zero, so the NaN stored by capturePendingAltReturnItem leaves the
         * item's default durability.
         */
        private ItemStack toReturnedItem() {
            ItemStack returnedItem = new ItemStack(returnItemId, 1, metadata);
            if (Double.isFinite(durability) && durability >= 0.0D) {
                returnedItem = returnedItem.withDurability(durability);
            }
            return returnedItem;
        }
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        // Uses the default hammer id as the target; replaceMarkedHotbarItem then changes it to the
        // origin id stored in the placeholder metadata.
        swapCurrentMainHandItem(context, RETURNED_ITEM_ID);
    }

    /**
     * Records the current hotbar slot in MjolnirCallSlotTracker; replaceMarkedHotbarItem and
     * markTrackedPlaceholderForAlt later read this marked slot.
     */
    public static long markCallSlot(@Nonnull ComponentAccessor<EntityStore> componentAccessor, Ref<EntityStore> playerRef) {
        return MjolnirCallSlotTracker.markCurrentHotbarSlot(componentAccessor, playerRef);
    }

    public static long getCurrentCallToken(@Nonnull ComponentAccessor<EntityStore> componentAccessor, Ref<EntityStore> playerRef) {
        return MjolnirCallSlotTracker.getCurrentToken(componentAccessor, playerRef);
    }

    public static void replaceMarkedCallSlotWithCalling(@Nonnull ComponentAccessor<EntityStore> componentAccessor, Ref<EntityStore> playerRef) {
        replaceMarkedHotbarItem(componentAccessor, playerRef, CALLING_ITEM_ID);
    }

    /**
     * Returns the new random marker for scheduleNormalCallFinalize, or null when the player,
     * hotbar or active slot is unusable or the active slot does not hold a caller placeholder.
     */
    @Nullable
    public static String markCallerMetadataAndReplaceWithCalling(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef
    ) {
        if (playerRef == null || !playerRef.isValid()) return null;

        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(componentAccessor, playerRef);
        if (hotbar == null) return null;

        // Strips both marker keys from every placeholder first, so a marker left over from an
        // earlier call cannot match later restore passes.
        clearMarkerFromInventory(componentAccessor, playerRef, CALL_METADATA_MARKER_KEY);
        clearMarkerFromInventory(componentAccessor, playerRef, CALL_ALT_METADATA_MARKER_KEY);

        byte activeSlot = MjolnirInventoryCompat.getActiveHotbarSlot(componentAccessor, playerRef);
        // Guards against a negative active slot (no selection) or a slot past the hotbar capacity
        // before the cast to short.
        if (activeSlot < 0 || activeSlot >= hotbar.getCapacity()) return null;

        ItemStack sourceStack = hotbar.getItemStack((short) activeSlot);
        // Uses the isCallerPlaceholder check here, while the marker scans use isCallPlaceholder.
        if (sourceStack == null
                || sourceStack.isEmpty()
                || !MjolnirItemIds.isCallerPlaceholder(sourceStack.getItemId())) {
            return null;
        }

        // Starts from an empty document when the source has no metadata or its metadata fails to
        // parse, so the marker can always be written.
        BsonDocument metadata = copyMetadata(sourceStack);
        if (metadata == null) {
            metadata = new BsonDocument();
        }
        // Removes an alt marker copied from the source, so the calling item carries only the
        // normal marker.
        metadata.remove(CALL_ALT_METADATA_MARKER_KEY);
        String marker = UUID.randomUUID().toString();
        metadata.put(CALL_METADATA_MARKER_KEY, new BsonString(marker));

        ItemStack callingItem = new ItemStack(CALLING_ITEM_ID, 1, metadata);
        // Keeps the source's wear; a negative or non-finite durability is not copied, and the new
        // item keeps its default.
        double copiedDurability = sourceStack.getDurability();
        if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
            callingItem = callingItem.withDurability(copiedDurability);
        }

        hotbar.setItemStackForSlot((short) activeSlot, callingItem);
        return marker;
    }

    /**
     * Marks one placeholder with the alt marker so restoreAltInventoryItem can find it later; it
     * does nothing if no placeholder exists.
     */
    public static void markCallerMetadataForAlt(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef
    ) {
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(componentAccessor, playerRef);
        if (hotbar == null) {
            return;
        }

        // Clears older alt markers first because the alt restore takes the first placeholder with
        // the key, whatever its value.
        clearMarkerFromInventory(componentAccessor, playerRef, CALL_ALT_METADATA_MARKER_KEY);

        // Prefer the tracked slot; otherwise mark the first placeholder found anywhere.
        if (!markTrackedPlaceholderForAlt(componentAccessor, playerRef, CALL_ALT_METADATA_MARKER_KEY)) {
            markFirstPlaceholderInInventory(componentAccessor, playerRef, CALL_ALT_METADATA_MARKER_KEY);
        }
    }

    /**
     * Stores what the alt restore needs to rebuild the thrown hammer in the given slot; nothing is
     * stored when the player has no UUID component.
     */
    public static void capturePendingAltReturnItem(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef,
            byte hotbarSlot,
            @Nonnull ItemStack sourceStack
    ) {
        UUID ownerUuid = getEntityUuid(componentAccessor, playerRef);
        if (ownerUuid == null) {
            return;
        }

        // Marker keys and the origin key are dropped from the snapshot because the return id is
        // chosen below from the source item id instead.
        BsonDocument metadata = sanitizeReturnMetadata(copyMetadata(sourceStack));
        double durability = sourceStack.getDurability();
        if (!Double.isFinite(durability) || durability < 0.0D) {
            // NaN records that there is no usable durability; toReturnedItem then skips
            // withDurability.
            durability = Double.NaN;
        }

        String sourceId = sourceStack.getItemId();
        // A source that isWanMjollnir accepts returns as the mace variant; any other source
        // returns as the default hammer.
        String returnItemId = MjolnirItemIds.isWanMjollnir(sourceId)
                ? "WanMine_Mjollnir_Mace_Starky"
                : RETURNED_ITEM_ID;

        PENDING_ALT_RETURN_ITEMS.put(ownerUuid, new PendingAltReturnItem(
                hotbarSlot,
                metadata,
                durability,
                returnItemId
        ));
    }

    /**
     * Finalizes a normal call 700 ms later on the world's executor; it captures the UUID instead
     * of the ref because the ref may no longer be valid when the timer fires.
     */
    public static void scheduleNormalCallFinalize(
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull World world,
            @Nonnull String marker
    ) {
        if (marker == null || marker.isBlank() || playerRef == null || !playerRef.isValid() || world == null) {
            return;
        }

        UUID playerUuid = getEntityUuid(playerRef.getStore(), playerRef);
        if (playerUuid == null) {
            return;
        }

        CompletableFuture<Void> timer = new CompletableFuture<>();
        // A future that is never completed by hand acts as a delay timer: completeOnTimeout
        // completes it after the delay, and thenRunAsync with the World as Executor runs the
        // finalize on the world.
        timer.completeOnTimeout(null, NORMAL_CALL_FINALIZE_DELAY_MS, TimeUnit.MILLISECONDS)
                .thenRunAsync(() -> finalizeNormalCallIfMatching(world, playerUuid, marker), world);
    }

    /**
     * Restores an alt call, trying the pending snapshot first and falling back to a scan for an
     * alt-marked placeholder; it returns true if either path wrote or found the hammer.
     */
    public static boolean restoreCurrentMainHandItem(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef
    ) {
        if (componentAccessor == null || playerRef == null || !playerRef.isValid()) return false;

        boolean restoredFromPending = restorePendingAltMainHandItem(componentAccessor, playerRef);
        // Short-circuit: the marker scan runs only when the snapshot restore returns false, for
        // example when there is no snapshot or its slot is out of range.
        boolean restored = restoredFromPending || restoreAltInventoryItem(componentAccessor, playerRef);
        debug("restoreCurrentMainHandItem | owner=" + getEntityUuid(componentAccessor, playerRef)
                + " | pending=" + restoredFromPending
                + " | marker=" + (!restoredFromPending && restored)
                + " | final=" + restored);
        return restored;
    }

    /**
     * Runs against the interaction's command buffer, which is used as the component accessor for
     * the hotbar lookup and write.
     */
    private void swapCurrentMainHandItem(@Nonnull InteractionContext context, @Nonnull String targetItemId) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        replaceMarkedHotbarItem(commandBuffer, ref, targetItemId);
    }

    /**
     * Rewrites the tracker's marked hotbar slot only when it still holds a call placeholder,
     * keeping the placeholder's metadata and durability on the new item.
     */
    private static void replaceMarkedHotbarItem(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef,
            @Nonnull String targetItemId
    ) {
        if (playerRef == null || !playerRef.isValid() || targetItemId == null || targetItemId.isBlank()) {
            return;
        }

        ItemContainer hotbarContainer = MjolnirInventoryCompat.getHotbar(componentAccessor, playerRef);
        if (hotbarContainer == null) {
            return;
        }

        // The slot comes from MjolnirCallSlotTracker, not from the active slot, so it still works
        // if the player has switched slots since the call.
        byte targetSlot = MjolnirCallSlotTracker.getMarkedHotbarSlot(componentAccessor, playerRef);
        if (targetSlot < 0 || targetSlot >= hotbarContainer.getCapacity()) {
            return;
        }

        ItemStack sourceStack = hotbarContainer.getItemStack((short) targetSlot);
        if (!MjolnirCallSlotTracker.isCallPlaceholder(sourceStack)) {
            return;
        }

        // Reads the metadata the same way copyMetadata does: the serialized packet string is
        // parsed, and a parse failure leaves the metadata as null.
        var sourcePacket = sourceStack.toPacket();
        BsonDocument copiedMetadata = null;
        String rawMetadata = sourcePacket.metadata;
        if (rawMetadata != null && !rawMetadata.isBlank()) {
            try {
                copiedMetadata = BsonDocument.parse(rawMetadata);
            } catch (Exception ignored) {
                copiedMetadata = null;
            }
        }

        // Returning to the default hammer resolves the original item id stored in the metadata.
        String resolvedTargetId = targetItemId;
        if (RETURNED_ITEM_ID.equals(targetItemId) && copiedMetadata != null) {
            resolvedTargetId = readOriginItemId(copiedMetadata);
        }

        // An empty document is turned into null; for example, metadata holding only the origin key
        // becomes {} once readOriginItemId strips it, and the item is built with no metadata.
        // Marker keys are not removed here and are carried onto the new item.
        BsonDocument finalMetadata = copiedMetadata == null || !copiedMetadata.isEmpty()
                ? copiedMetadata
                : null;
        ItemStack newItem = new ItemStack(resolvedTargetId, 1, finalMetadata);

        double copiedDurability = sourceStack.getDurability();
        if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
            newItem = newItem.withDurability(copiedDurability);
        }

        hotbarContainer.setItemStackForSlot((short) targetSlot, newItem);
    }

    /**
     * Normal-call restore: only the placeholder whose normal marker equals this exact value is
     * replaced.
     */
    private static boolean restoreMarkedInventoryItem(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef,
            @Nonnull String marker
    ) {
        return replaceInventoryItemByMarker(
                componentAccessor,
                playerRef,
                CALL_METADATA_MARKER_KEY,
                marker,
                false
        );
    }

    /**
     * Alt restore: the first placeholder that has the alt key is replaced, whatever its value.
     */
    private static boolean restoreAltInventoryItem(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef
    ) {
        return replaceInventoryItemByMarker(
                componentAccessor,
                playerRef,
                CALL_ALT_METADATA_MARKER_KEY,
                null,
                true
        );
    }

    /**
     * Writes the snapshot item back into its recorded hotbar slot; it returns false when the
     * player has no UUID, has no snapshot, has no hotbar, or the recorded slot is out of range.
     */
    private static boolean restorePendingAltMainHandItem(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef
    ) {
        UUID ownerUuid = getEntityUuid(componentAccessor, playerRef);
        if (ownerUuid == null) {
            return false;
        }

        PendingAltReturnItem pending = PENDING_ALT_RETURN_ITEMS.get(ownerUuid);
        if (pending == null) {
            return false;
        }

        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(componentAccessor, playerRef);
        if (hotbar == null) {
            return false;
        }

        byte slot = pending.hotbarSlot();
        if (slot < 0 || slot >= hotbar.getCapacity()) {
            debug("restorePendingAltMainHandItem invalid slot | owner=" + ownerUuid + " | slot=" + slot);
            return false;
        }

        // If the slot no longer holds a call placeholder and the return item already sits
        // anywhere in the inventory, nothing is written and true is returned, so repeated restore
        // passes never create a second copy. Another hammer held elsewhere does not stop it.
        if (!MjolnirCallSlotTracker.isCallPlaceholder(hotbar.getItemStack((short) slot))
                && containsItemInInventory(componentAccessor, playerRef, pending.returnItemId())) {
            return true;
        }

        // Otherwise the slot is overwritten whatever it holds. The pending entry stays in the map
        // after this.
        hotbar.setItemStackForSlot((short) slot, pending.toReturnedItem());
        debug("restorePendingAltMainHandItem success | owner=" + ownerUuid + " | slot=" + slot);
        return true;
    }

    /**
     * Schedules the three delayed clear passes; nothing is scheduled without a valid ref, world,
     * accessor and UUID.
     */
    private static void scheduleCallingAnimationClearPasses(
            Ref<EntityStore> playerRef,
            World world,
            ComponentAccessor<EntityStore> componentAccessor
    ) {
        if (playerRef == null || !playerRef.isValid() || world == null || componentAccessor == null) {
            return;
        }

        UUID playerUuid = getEntityUuid(componentAccessor, playerRef);
        if (playerUuid == null) {
            return;
        }

        for (long delayMs : CALLING_ANIMATION_CLEAR_RETRY_DELAYS_MS) {
            scheduleCallingAnimationClear(playerUuid, world, delayMs);
        }
    }

    /**
     * The task looks the player up again by UUID on the world when it fires, and gives up if the
     * world has stopped or the entity is gone or belongs to another store.
     */
    private static void scheduleCallingAnimationClear(UUID playerUuid, World world, long delayMs) {
        if (playerUuid == null || world == null) {
            return;
        }

        Runnable task = () -> {
            if (!world.isAlive()) {
                return;
            }

            Ref<EntityStore> currentPlayerRef = world.getEntityRef(playerUuid);
            if (currentPlayerRef == null || !currentPlayerRef.isValid()) {
                return;
            }

            Store<EntityStore> store = currentPlayerRef.getStore();
            if (!isResolvableRef(store, currentPlayerRef)) {
                return;
            }
            clearCallPoseAnimation(world, store, currentPlayerRef);
        };

        CompletableFuture<Void> timer = new CompletableFuture<>();
        timer.completeOnTimeout(null, delayMs, TimeUnit.MILLISECONDS)
                .thenRunAsync(task, world);
    }

    /**
     * Plays the calling pose in the Action slot, using the hammer's item animation set.
     */
    static void playCallPoseAnimation(@Nullable World world, @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> playerRef) {
        playPlayerActionAnimation(world, store, playerRef, MJOLNIR_ITEM_ANIMATIONS_ID, CALLING_ANIMATION_ID);
    }

    /**
     * Without a world, the clear animation is set on the component but not broadcast, and the slot
     * is cleared at once instead of after a delay.
     */
    static void clearCallPoseAnimation(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> playerRef) {
        clearCallPoseAnimation(null, store, playerRef);
    }

    /**
     * Leaves the pose alone while the player runs a primary, secondary or ability chain; otherwise
     * starts the clear animation unless it is already playing or was started within the guard
     * window, and then always queues the slot clear.
     */
    static void clearCallPoseAnimation(@Nullable World world, @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> playerRef) {
        if (store == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        if (hasActiveActionChain(store, playerRef)) {
            return;
        }

        UUID playerUuid = getEntityUuid(store, playerRef);
        String currentActionAnimation = getPlayerActionAnimation(store, playerRef);
        if (!CLEAR_ANIMATION_ID.equals(currentActionAnimation) && shouldStartClearAnimation(playerUuid)) {
            playPlayerActionAnimation(world, store, playerRef, MJOLNIR_ITEM_ANIMATIONS_ID, CLEAR_ANIMATION_ID);
        }
        // Runs even when the replay guard skipped the animation, so each pass queues its own slot
        // clear; clearPlayerActionSlot only empties the slot while it still shows the clear
        // animation or nothing.
        schedulePlayerActionSlotClear(world, store, playerRef, CLEAR_ANIMATION_SLOT_DELAY_MS, CLEAR_ANIMATION_ID);
    }

    /**
     * Returns true if any interaction chain is of type Primary, Secondary, Ability1, Ability2 or
     * Ability3; null chains are skipped, and a RuntimeException while reading is treated as no
     * active chain.
     */
    private static boolean hasActiveActionChain(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef
    ) {
        try {
            InteractionManager interactionManager = store.getComponent(
                    playerRef,
                    InteractionModule.get().getInteractionManagerComponent());
            if (interactionManager == null) {
                return false;
            }

            var iterator = interactionManager.getChains().values().iterator();
            while (iterator.hasNext()) {
                var chain = iterator.next();
                if (chain == null) {
                    continue;
                }

                InteractionType chainType = chain.getType();
                if (chainType == InteractionType.Primary
                        || chainType == InteractionType.Secondary
                        || chainType == InteractionType.Ability1
                        || chainType == InteractionType.Ability2
                        || chainType == InteractionType.Ability3) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
        }

        return false;
    }

    /**
     * Example: a start recorded at t=1000 makes a request at t=1900 return false (900 < 1200),
     * while one at t=2300 returns true and records 2300. A null UUID cannot be tracked, so it
     * always allows the start.
     */
    private static boolean shouldStartClearAnimation(@Nullable UUID playerUuid) {
        if (playerUuid == null) {
            return true;
        }

        long now = System.currentTimeMillis();
        Long lastStartMs = RECENT_CLEAR_ANIMATION_STARTS.get(playerUuid);
        if (lastStartMs != null && now - lastStartMs < CLEAR_ANIMATION_REPLAY_GUARD_MS) {
            return false;
        }

        RECENT_CLEAR_ANIMATION_STARTS.put(playerUuid, now);
        return true;
    }

    /**
     * With no world, the slot is cleared immediately on the caller's thread; otherwise the clear
     * runs after the delay on the world, with the player looked up again by UUID.
     */
    private static void schedulePlayerActionSlotClear(
            @Nullable World world,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef,
            long delayMs,
            @Nonnull String expectedAnimationId
    ) {
        if (world == null) {
            clearPlayerActionSlot(null, store, playerRef, expectedAnimationId);
            return;
        }

        UUID playerUuid = getEntityUuid(store, playerRef);
        if (playerUuid == null) {
            return;
        }

        Runnable task = () -> {
            if (!world.isAlive()) {
                return;
            }

            Ref<EntityStore> currentPlayerRef = world.getEntityRef(playerUuid);
            if (currentPlayerRef == null || !currentPlayerRef.isValid()) {
                return;
            }

            Store<EntityStore> currentStore = currentPlayerRef.getStore();
            if (!isResolvableRef(currentStore, currentPlayerRef)) {
                return;
            }
            clearPlayerActionSlot(world, currentStore, currentPlayerRef, expectedAnimationId);
        };

        CompletableFuture<Void> timer = new CompletableFuture<>();
        timer.completeOnTimeout(null, delayMs, TimeUnit.MILLISECONDS)
                .thenRunAsync(task, world);
    }

    /**
     * Empties the Action slot on the server component, tells clients to stop the animation, and
     * resets the replay guard for the player.
     */
    private static void clearPlayerActionSlot(
            @Nullable World world,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull String expectedAnimationId
    ) {
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Leave the slot alone if another action animation has taken over.
        String currentActionAnimation = getPlayerActionAnimation(store, playerRef);
        // A null current animation still goes ahead, so an empty or unreadable slot is cleared as
        // well.
        if (currentActionAnimation != null && !expectedAnimationId.equals(currentActionAnimation)) {
            return;
        }

        try {
            ActiveAnimationComponent animationComponent = getActiveAnimationComponent(store, playerRef);
            if (animationComponent != null) {
                animationComponent.setPlayingAnimation(AnimationSlot.Action, null);
            }
        } catch (RuntimeException ignored) {
        }

        // Null animation ids in the packet tell clients to stop the Action slot animation; nothing
        // is sent when the world is null.
        broadcastPlayerActionAnimation(world, store, playerRef, null, null);

        UUID playerUuid = getEntityUuid(store, playerRef);
        if (playerUuid != null) {
            // Removing the guard entry lets the next clear request play the clear animation
            // straight away.
            RECENT_CLEAR_ANIMATION_STARTS.remove(playerUuid);
        }
    }

    /**
     * Reads the animation id in the Action slot by indexing the active-animation array with the
     * slot's ordinal; it returns null when the component is missing, the array is too short, or a
     * RuntimeException occurs.
     */
    @Nullable
    private static String getPlayerActionAnimation(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef
    ) {
        try {
            ActiveAnimationComponent animationComponent = getActiveAnimationComponent(store, playerRef);
            if (animationComponent == null) {
                return null;
            }

            String[] activeAnimations = animationComponent.getActiveAnimations();
            int actionSlotIndex = AnimationSlot.Action.ordinal();
            if (activeAnimations == null || actionSlotIndex < 0 || actionSlotIndex >= activeAnimations.length) {
                return null;
            }

            return activeAnimations[actionSlotIndex];
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Starts the clear animation and queues the slot clear without checking for active chains or
     * the replay guard, and does not record a guard timestamp.
     */
    static void forceCallPoseClearAnimation(@Nullable World world, @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> playerRef) {
        if (store == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        playPlayerActionAnimation(world, store, playerRef, MJOLNIR_ITEM_ANIMATIONS_ID, CLEAR_ANIMATION_ID);
        schedulePlayerActionSlotClear(world, store, playerRef, CLEAR_ANIMATION_SLOT_DELAY_MS, CLEAR_ANIMATION_ID);
    }

    /**
     * Overload that sends no item animation set id in the packet.
     */
    static void playPlayerActionAnimation(@Nullable World world, @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref, @Nullable String animationId) {
        playPlayerActionAnimation(world, store, ref, null, animationId);
    }

    /**
     * Sets the animation on the server-side component and then broadcasts it; a failure to set it
     * does not stop the broadcast.
     */
    static void playPlayerActionAnimation(@Nullable World world, @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref, @Nullable String itemAnimationsId, @Nullable String animationId) {
        if (store == null || ref == null || !ref.isValid() || animationId == null || animationId.isBlank()) {
            return;
        }

        try {
            ActiveAnimationComponent animationComponent = getActiveAnimationComponent(store, ref);
            if (animationComponent != null) {
                animationComponent.setPlayingAnimation(AnimationSlot.Action, animationId);
            }
        } catch (RuntimeException ignored) {
        }

        broadcastPlayerActionAnimation(world, store, ref, itemAnimationsId, animationId);
    }

    /**
     * Sends a PlayAnimation packet for the entity's network id to every player in the world, the
     * animated player included; without a NetworkId component or a world, nothing is sent.
     */
    private static void broadcastPlayerActionAnimation(
            @Nullable World world,
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> ref,
            @Nullable String itemAnimationsId,
            @Nullable String animationId
    ) {
        if (store == null || ref == null || !ref.isValid()) {
            return;
        }

        NetworkId networkId = null;
        try {
            networkId = store.getComponent(ref, NetworkId.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
        }
        if (networkId == null || world == null) {
            return;
        }

        PlayAnimation packet = new PlayAnimation(
                networkId.getId(),
                itemAnimationsId,
                animationId,
                AnimationSlot.Action
        );

        for (PlayerRef playerRef : world.getPlayerRefs()) {
            if (playerRef != null && playerRef.getPacketHandler() != null) {
                playerRef.getPacketHandler().writeNoCache(packet);
            }
        }
    }

    /**
     * Returns null when the entity has no UUID component; the timed passes need the UUID to look
     * the player up again.
     */
    private static UUID getEntityUuid(ComponentAccessor<EntityStore> componentAccessor, Ref<EntityStore> playerRef) {
        UUIDComponent uuidComponent = componentAccessor.getComponent(playerRef, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    /**
     * Order matters: call effects are cleared first, then the marked placeholder is restored (with
     * retries queued on a miss), and the animation clear passes are queued last, whether or not
     * the restore worked.
     */
    private static void finalizeNormalCallIfMatching(@Nonnull World world, @Nonnull UUID playerUuid, @Nonnull String marker) {
        if (!world.isAlive()) {
            return;
        }

        Ref<EntityStore> currentPlayerRef = world.getEntityRef(playerUuid);
        if (currentPlayerRef == null || !currentPlayerRef.isValid()) {
            return;
        }

        Store<EntityStore> store = currentPlayerRef.getStore();
        if (!isResolvableRef(store, currentPlayerRef)) {
            return;
        }
        clearCallEffects(store, currentPlayerRef);

        // A miss can happen when the inventory is not yet in a state where the marked placeholder
        // is visible; the retries try the same marker again.
        boolean restored = restoreMarkedInventoryItem(store, currentPlayerRef, marker);
        if (!restored) {
            scheduleNormalCallRestoreRetryPasses(world, playerUuid, marker);
        }

        scheduleCallingAnimationClearPasses(currentPlayerRef, world, store);
    }

    /**
     * All five retries are queued even if an earlier one succeeds; later passes go through
     * restoreCurrentMainHandItem, whose snapshot path returns without writing once the slot no
     * longer holds a placeholder and the return item is already in the inventory.
     */
    static void scheduleAltInventoryRestoreRetryPasses(
            @Nonnull World world,
            @Nonnull UUID playerUuid
    ) {
        for (long delayMs : INVENTORY_RESTORE_RETRY_DELAYS_MS) {
            CompletableFuture<Void> timer = new CompletableFuture<>();
            timer.completeOnTimeout(null, delayMs, TimeUnit.MILLISECONDS)
                    .thenRunAsync(() -> retryAltInventoryRestore(world, playerUuid), world);
        }
    }

    /**
     * After a success the marker is gone from the metadata, so later retries find no match and
     * change nothing.
     */
    private static void scheduleNormalCallRestoreRetryPasses(
            @Nonnull World world,
            @Nonnull UUID playerUuid,
            @Nonnull String marker
    ) {
        for (long delayMs : INVENTORY_RESTORE_RETRY_DELAYS_MS) {
            CompletableFuture<Void> timer = new CompletableFuture<>();
            timer.completeOnTimeout(null, delayMs, TimeUnit.MILLISECONDS)
                    .thenRunAsync(() -> retryNormalInventoryRestore(world, playerUuid, marker), world);
        }
    }

    /**
     * Looks the player up again by UUID and checks that the ref resolves in its own store before
     * it scans, because the player may have left or moved since scheduling.
     */
    private static void retryNormalInventoryRestore(
            @Nonnull World world,
            @Nonnull UUID playerUuid,
            @Nonnull String marker
    ) {
        if (!world.isAlive()) {
            return;
        }

        Ref<EntityStore> currentPlayerRef = world.getEntityRef(playerUuid);
        if (currentPlayerRef == null || !currentPlayerRef.isValid()) {
            return;
        }

        Store<EntityStore> store = currentPlayerRef.getStore();
        if (!isResolvableRef(store, currentPlayerRef)) {
            return;
        }

        restoreMarkedInventoryItem(store, currentPlayerRef, marker);
    }

    private static void retryAltInventoryRestore(
            @Nonnull World world,
            @Nonnull UUID playerUuid
    ) {
        if (!world.isAlive()) {
            return;
        }

        Ref<EntityStore> currentPlayerRef = world.getEntityRef(playerUuid);
        if (currentPlayerRef == null || !currentPlayerRef.isValid()) {
            return;
        }

        Store<EntityStore> store = currentPlayerRef.getStore();
        if (!isResolvableRef(store, currentPlayerRef)) {
            return;
        }

        restoreCurrentMainHandItem(store, currentPlayerRef);
    }

    /**
     * Scans containers in the order MjolnirInventoryCompat returns them, and slots from 0 upward,
     * replacing only the first call placeholder that matches and returning true; empty stacks and
     * non-placeholders are skipped.
     */
    private static boolean replaceInventoryItemByMarker(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef,
            @Nonnull String markerKey,
            @Nullable String markerValue,
            boolean fallbackAnyValue
    ) {
        if (playerRef == null || !playerRef.isValid()) return false;

        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(componentAccessor, playerRef)) {
            if (container == null) continue;

            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.isEmpty()) continue;

                String itemId = stack.getItemId();
                if (!MjolnirItemIds.isCallPlaceholder(itemId)) continue;

                BsonDocument metadata = copyMetadata(stack);
                // Placeholders whose metadata is missing, fails to parse or lacks the key are
                // skipped.
                if (metadata == null || !metadata.containsKey(markerKey)) continue;

                if (!fallbackAnyValue) {
                    String currentValue = metadata.getString(markerKey, new BsonString("")).getValue();
                    if (markerValue == null || !markerValue.equals(currentValue)) continue;
                }

                // The marker is removed before readOriginItemId strips the origin key, so the
                // returned item carries neither; for example {marker, origin} becomes {} and the
                // item is built with null metadata.
                metadata.remove(markerKey);
                String returnId = readOriginItemId(metadata);
                ItemStack returnedItem = new ItemStack(returnId, 1, metadata.isEmpty() ? null : metadata);
                double copiedDurability = stack.getDurability();
                if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
                    returnedItem = returnedItem.withDurability(copiedDurability);
                }

                container.setItemStackForSlot(slot, returnedItem);
                debug("replaceInventoryItemByMarker success | owner=" + getEntityUuid(componentAccessor, playerRef)
                        + " | markerKey=" + markerKey
                        + " | slot=" + slot
                        + " | item=" + itemId);
                return true;
            }
        }

        debug("replaceInventoryItemByMarker miss | owner=" + getEntityUuid(componentAccessor, playerRef)
                + " | markerKey=" + markerKey
                + " | markerValue=" + markerValue
                + " | fallbackAnyValue=" + fallbackAnyValue);
        return false;
    }

    /**
     * Removes the two call movement effects and the return slot lock effect, each only if it is
     * active.
     */
    static void clearCallEffects(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        removeEffectIfActive(store, playerRef, CALL_MOVEMENT_EFFECT_ID);
        removeEffectIfActive(store, playerRef, CALL_MOVEMENT_O_EFFECT_ID);
        removeEffectIfActive(store, playerRef, CALL_RETURN_SLOT_LOCK_EFFECT_ID);
    }

    /**
     * Does nothing if the ref does not resolve in this store, the player has no effect controller,
     * the asset map is missing, or the effect id is unknown or not active.
     */
    private static void removeEffectIfActive(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull String effectId
    ) {
        if (!isResolvableRef(store, playerRef)) {
            return;
        }
        EffectControllerComponent effectController = getEffectControllerComponent(store, playerRef);
        if (effectController == null) return;

        IndexedLookupTableAssetMap<String, EntityEffect> effectAssetMap = EntityEffect.getAssetMap();
        if (effectAssetMap == null) return;

        // -1 marks an effect id that is not in the asset map.
        int effectIndex = effectAssetMap.getIndexOrDefault(effectId, -1);
        if (effectIndex < 0 || !hasActiveEffect(effectController, effectIndex)) return;

        // Try each removal behavior in turn until the effect is gone.
        effectController.removeEffect(playerRef, effectIndex, store);
        if (!hasActiveEffect(effectController, effectIndex)) return;

        effectController.removeEffect(playerRef, effectIndex, RemovalBehavior.COMPLETE, store);
        if (!hasActiveEffect(effectController, effectIndex)) return;

        effectController.removeEffect(playerRef, effectIndex, RemovalBehavior.INFINITE, store);
        if (!hasActiveEffect(effectController, effectIndex)) return;

        effectController.removeEffect(playerRef, effectIndex, RemovalBehavior.DURATION, store);
    }

    /**
     * Linear search of the controller's active effect indexes; a null or empty array means the
     * effect is not active.
     */
    private static boolean hasActiveEffect(EffectControllerComponent effectController, int effectIndex) {
        int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
        if (activeEffectIndexes == null || activeEffectIndexes.length == 0) return false;

        for (int activeEffectIndex : activeEffectIndexes) {
            if (activeEffectIndex == effectIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the item's serialized metadata into a new document that the caller can edit; it
     * returns null for absent or blank metadata and for any parse failure.
     */
    @Nullable
    static BsonDocument copyMetadata(@Nonnull ItemStack itemStack) {
        String rawMetadata = itemStack.toPacket().metadata;
        if (rawMetadata == null || rawMetadata.isBlank()) {
            return null;
        }

        try {
            return BsonDocument.parse(rawMetadata);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike the restore scan, this goes through every matching placeholder in every container and
     * removes the key from each, keeping the item id and durability.
     */
    private static void clearMarkerFromInventory(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull String markerKey
    ) {
        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(componentAccessor, playerRef)) {
            if (container == null) continue;

            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.isEmpty()) continue;

                String itemId = stack.getItemId();
                if (!MjolnirItemIds.isCallPlaceholder(itemId)) continue;

                BsonDocument metadata = copyMetadata(stack);
                if (metadata == null || !metadata.containsKey(markerKey)) continue;

                metadata.remove(markerKey);
                // An empty document is turned into null, so a placeholder whose only metadata was
                // the marker ends up with no metadata.
                ItemStack cleanedStack = new ItemStack(itemId, 1, metadata.isEmpty() ? null : metadata);
                double copiedDurability = stack.getDurability();
                if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
                    cleanedStack = cleanedStack.withDurability(copiedDurability);
                }

                container.setItemStackForSlot(slot, cleanedStack);
            }
        }
    }

    /**
     * Tries the tracker's marked hotbar slot first, then the slot from the pending alt snapshot;
     * it returns false if neither holds a call placeholder or the player has no UUID or hotbar.
     */
    private static boolean markTrackedPlaceholderForAlt(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            Ref<EntityStore> playerRef,
            @Nonnull String markerKey
    ) {
        UUID ownerUuid = getEntityUuid(componentAccessor, playerRef);
        if (ownerUuid == null) {
            return false;
        }

        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(componentAccessor, playerRef);
        if (hotbar == null) {
            return false;
        }

        byte trackedSlot = MjolnirCallSlotTracker.getMarkedHotbarSlot(componentAccessor, playerRef);
        if (tryMarkPlaceholderInContainerSlot(hotbar, trackedSlot, markerKey)) {
            return true;
        }

        PendingAltReturnItem pending = PENDING_ALT_RETURN_ITEMS.get(ownerUuid);
        return pending != null && tryMarkPlaceholderInContainerSlot(hotbar, pending.hotbarSlot(), markerKey);
    }

    /**
     * Returns false for a missing container, an out-of-range slot, an empty stack or a
     * non-placeholder; otherwise it swaps the normal marker for a new alt marker with a random
     * value.
     */
    private static boolean tryMarkPlaceholderInContainerSlot(
            @Nullable ItemContainer container,
            byte slot,
            @Nonnull String markerKey
    ) {
        if (container == null || slot < 0 || slot >= container.getCapacity()) {
            return false;
        }

        ItemStack stack = container.getItemStack((short) slot);
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String itemId = stack.getItemId();
        if (!MjolnirItemIds.isCallPlaceholder(itemId)) {
            return false;
        }

        BsonDocument metadata = copyMetadata(stack);
        if (metadata == null) {
            metadata = new BsonDocument();
        }
        // Removing the normal marker keeps a pending normal-call finalize from restoring this
        // placeholder.
        metadata.remove(CALL_METADATA_MARKER_KEY);
        metadata.put(markerKey, new BsonString(UUID.randomUUID().toString()));

        ItemStack markedItem = new ItemStack(itemId, 1, metadata);
        double copiedDurability = stack.getDurability();
        if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
            markedItem = markedItem.withDurability(copiedDurability);
        }

        container.setItemStackForSlot((short) slot, markedItem);
        return true;
    }

    /**
     * Fallback that marks only the first call placeholder in container and slot order, also
     * replacing any normal marker with the alt one.
     */
    private static void markFirstPlaceholderInInventory(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull String markerKey
    ) {
        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(componentAccessor, playerRef)) {
            if (container == null) continue;

            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.isEmpty()) continue;

                String itemId = stack.getItemId();
                if (!MjolnirItemIds.isCallPlaceholder(itemId)) continue;

                BsonDocument metadata = copyMetadata(stack);
                if (metadata == null) {
                    metadata = new BsonDocument();
                }
                metadata.remove(CALL_METADATA_MARKER_KEY);
                metadata.put(markerKey, new BsonString(UUID.randomUUID().toString()));

                ItemStack markedItem = new ItemStack(itemId, 1, metadata);
                double copiedDurability = stack.getDurability();
                if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
                    markedItem = markedItem.withDurability(copiedDurability);
                }

                container.setItemStackForSlot(slot, markedItem);
                return;
            }
        }
    }

    /**
     * True if any non-empty slot in any container holds an item with exactly this id, whatever the
     * count.
     */
    private static boolean containsItemInInventory(
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull String itemId
    ) {
        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(componentAccessor, playerRef)) {
            if (container == null) continue;

            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.isEmpty()) continue;
                if (itemId.equals(stack.getItemId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Edits the given document in place and returns null when nothing is left, so the snapshot
     * rebuilds the item without metadata.
     */
    @Nullable
    private static BsonDocument sanitizeReturnMetadata(@Nullable BsonDocument metadata) {
        if (metadata == null) {
            return null;
        }
        metadata.remove(CALL_METADATA_MARKER_KEY);
        metadata.remove(CALL_ALT_METADATA_MARKER_KEY);
        metadata.remove(ORIGIN_ITEM_ID_METADATA_KEY);
        return metadata.isEmpty() ? null : metadata;
    }

    // Reads and strips the stored origin id, falling back to the default hammer for unknown ids.
    private static String readOriginItemId(@Nonnull BsonDocument metadata) {
        String originId = RETURNED_ITEM_ID;
        if (metadata.containsKey(ORIGIN_ITEM_ID_METADATA_KEY)) {
            originId = metadata.getString(ORIGIN_ITEM_ID_METADATA_KEY, new BsonString(RETURNED_ITEM_ID)).getValue();
            metadata.remove(ORIGIN_ITEM_ID_METADATA_KEY);
        }
        // Only ids that isWanMjollnir accepts, or the default id itself, are kept; any other
        // stored id, for example a calling placeholder id, falls back to the default hammer.
        if (!MjolnirItemIds.isWanMjollnir(originId) && !RETURNED_ITEM_ID.equals(originId)) {
            originId = RETURNED_ITEM_ID;
        }
        return originId;
    }

    /**
     * Besides validity, the ref must belong to this exact store instance, since the timed passes
     * get the store from a ref looked up again by UUID.
     */
    private static boolean isResolvableRef(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> ref
    ) {
        return store != null && ref != null && ref.isValid() && ref.getStore() == store;
    }

    /**
     * Returns null instead of throwing when the component lookup fails with an index or state
     * error.
     */
    @Nullable
    private static ActiveAnimationComponent getActiveAnimationComponent(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref
    ) {
        try {
            return store.getComponent(ref, EntityModule.get().getActiveAnimationComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the component lookup fails with an index or state
     * error, so removeEffectIfActive stops.
     */
    @Nullable
    private static EffectControllerComponent getEffectControllerComponent(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref
    ) {
        try {
            return store.getComponent(ref, EffectControllerComponent.getComponentType());
        } catch (IndexOutOfBoundsException | IllegalStateException ignored) {
            return null;
        }
    }

    private static void debug(String message) {
    }
}
