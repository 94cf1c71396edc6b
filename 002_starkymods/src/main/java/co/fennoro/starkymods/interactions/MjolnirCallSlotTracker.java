/*
 * Remembers, per player UUID, one hotbar slot that held a call placeholder item, together with a
 * numeric token identifying that marking. markCurrentHotbarSlot records the active slot and
 * returns a fresh token. Later callers can read the token or slot, or check that a token is still
 * current. clear drops the mark. State lives in static concurrent maps shared across all players,
 * and a new mark replaces the previous one for the same player.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class MjolnirCallSlotTracker {
    /**
     * Starts at 1 so that 0 can mean "no mark" in every return value.
     */
    private static final AtomicLong NEXT_TOKEN = new AtomicLong(1L);
    /**
     * Keyed by entity UUID, not by Ref, so the mark is found again from any ref whose
     * UUIDComponent gives the same UUID.
     */
    private static final Map<UUID, MarkedCallSlot> MARKED_SLOTS = new ConcurrentHashMap<>();

    private MjolnirCallSlotTracker() {
    }

    /**
     * Returns 0 on any failure: null or invalid ref, no hotbar, out-of-range slot, a held item
     * that is not a call placeholder, or no UUID. The mark is left unchanged in those cases.
     */
    static long markCurrentHotbarSlot(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nullable Ref<EntityStore> playerRef) {
        if (playerRef == null || !playerRef.isValid()) {
            return 0L;
        }

        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(accessor, playerRef);
        if (hotbar == null) {
            return 0L;
        }

        byte slot = MjolnirInventoryCompat.getActiveHotbarSlot(accessor, playerRef);
        // Rejects negative slots as well as slots past the end; with capacity 9, only 0 through 8
        // pass.
        if (slot < 0 || slot >= hotbar.getCapacity()) {
            return 0L;
        }

        ItemStack held = hotbar.getItemStack((short) slot);
        if (!isCallPlaceholder(held)) {
            return 0L;
        }

        UUID playerUuid = getEntityUuid(accessor, playerRef);
        if (playerUuid == null) {
            return 0L;
        }

        // getAndIncrement hands out 1, 2, 3 and so on, so each mark gets a distinct positive
        // token.
        long token = NEXT_TOKEN.getAndIncrement();
        // put overwrites any earlier mark, which makes older tokens stop matching.
        MARKED_SLOTS.put(playerUuid, new MarkedCallSlot(slot, token));
        return token;
    }

    static long getCurrentToken(@Nonnull ComponentAccessor<EntityStore> accessor,
                                @Nullable Ref<EntityStore> playerRef) {
        MarkedCallSlot marked = getMarkedSlot(accessor, playerRef);
        return marked == null ? 0L : marked.token();
    }

    static boolean matchesToken(@Nonnull ComponentAccessor<EntityStore> accessor,
                                @Nullable Ref<EntityStore> playerRef,
                                long token) {
        // 0 and negative tokens never match, so a failed mark result of 0 cannot pass this check.
        if (token <= 0L) {
            return false;
        }
        MarkedCallSlot marked = getMarkedSlot(accessor, playerRef);
        return marked != null && marked.token() == token;
    }

    static byte getMarkedHotbarSlot(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nullable Ref<EntityStore> playerRef) {
        MarkedCallSlot marked = getMarkedSlot(accessor, playerRef);
        // -1 signals "no mark", since valid slots are never negative.
        return marked == null ? (byte) -1 : marked.slot();
    }

    static void clear(@Nonnull ComponentAccessor<EntityStore> accessor,
                      @Nullable Ref<EntityStore> playerRef) {
        UUID playerUuid = getEntityUuid(accessor, playerRef);
        if (playerUuid != null) {
            MARKED_SLOTS.remove(playerUuid);
        }
    }

    private static MarkedCallSlot getMarkedSlot(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nullable Ref<EntityStore> playerRef) {
        UUID playerUuid = getEntityUuid(accessor, playerRef);
        return playerUuid == null ? null : MARKED_SLOTS.get(playerUuid);
    }

    private static UUID getEntityUuid(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        UUIDComponent uuidComponent = accessor.getComponent(ref, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    static boolean isCallPlaceholder(@Nullable ItemStack stack) {
        // A null or empty stack is treated as not a placeholder before its item id is read.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return MjolnirItemIds.isCallPlaceholder(stack.getItemId());
    }

    private record MarkedCallSlot(byte slot, long token) {
    }
}
