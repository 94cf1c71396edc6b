/*
 * Tracks players put into glider mode and, on each store tick, plays a glide animation once while
 * they glide in the air, then plays the landing animation and stops tracking them. enableFor adds
 * or resets a player's entry in a shared map. tickStore walks that map for one world's store, and
 * tickPlayerState decides for each entry whether to keep it. Component lookups go through guards
 * that return null instead of throwing when the ref is invalid, belongs to another store, or the
 * lookup fails.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MjolnirGliderAnimationService {
    private static final String GLIDE_ANIMATION_ID = "Glide";
    private static final String LAND_ANIMATION_ID = "Run";

    /**
     * Shared by the ticks of every store; an entry stays until tickPlayerState returns false for
     * it during some store's tick.
     */
    private static final Map<UUID, GliderState> ACTIVE_GLIDER_PLAYERS = new ConcurrentHashMap<>();

    private MjolnirGliderAnimationService() {
    }

    public static void enableFor(@Nullable UUID playerUuid, @Nullable Ref<EntityStore> playerRef) {
        if (playerUuid == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Calling again for a player already tracked reuses the entry, swaps in the new ref and
        // clears glideApplied, so the glide animation is set again on the next airborne tick.
        GliderState state = ACTIVE_GLIDER_PLAYERS.computeIfAbsent(playerUuid, ignored -> new GliderState());
        state.playerRef = playerRef;
        state.glideApplied = false;
    }

    public static void tickStore(@Nullable Store<EntityStore> store) {
        if (store == null || ACTIVE_GLIDER_PLAYERS.isEmpty()) {
            return;
        }

        EntityStore entityStore = store.getExternalData();
        if (entityStore == null) {
            return;
        }

        World world = entityStore.getWorld();
        if (world == null) {
            return;
        }

        // Players stop being tracked once they land or can no longer be resolved in any world
        ACTIVE_GLIDER_PLAYERS.entrySet().removeIf(entry -> !tickPlayerState(store, world, entry.getKey(), entry.getValue()));
    }

    private static boolean tickPlayerState(Store<EntityStore> store, World world, UUID playerUuid, GliderState state) {
        Ref<EntityStore> playerRef = state.playerRef;
        // A stored ref can go invalid or point to another store, so the player is looked up again
        // by UUID in this world. One still valid in another world's store is kept for that
        // world's tick; only an invalid one is dropped.
        if (!isResolvableInStore(store, playerRef)) {
            playerRef = world.getEntityRef(playerUuid);
            if (!isResolvableInStore(store, playerRef)) {
                // For example, a ref still valid in world B while world A ticks gives true and the
                // entry is kept; an invalid ref with no match by UUID gives false and the entry is
                // removed.
                return state.playerRef != null && state.playerRef.isValid();
            }
            state.playerRef = playerRef;
        }

        MovementStatesComponent movementStatesComponent = getMovementStatesComponent(store, playerRef);
        ActiveAnimationComponent animationComponent = getActiveAnimationComponent(store, playerRef);
        if (movementStatesComponent == null || animationComponent == null) {
            return false;
        }

        MovementStates movementStates = movementStatesComponent.getMovementStates();
        if (movementStates == null) {
            return false;
        }

        // The gliding flag while touching the ground counts as landed.
        boolean glidingInAir = movementStates.gliding && !movementStates.onGround;
        if (glidingInAir) {
            // glideApplied makes the glide animation get set once per glide rather than on every
            // tick, so it is not restarted each frame.
            if (!state.glideApplied) {
                animationComponent.setPlayingAnimation(AnimationSlot.Action, GLIDE_ANIMATION_ID);
                state.glideApplied = true;
            }
            return true;
        }

        // Any tick where the player is not gliding in the air ends the glide: the Action slot
        // switches to the landing animation and false makes removeIf drop the entry.
        animationComponent.setPlayingAnimation(AnimationSlot.Action, LAND_ANIMATION_ID);
        return false;
    }

    private static boolean isResolvableInStore(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> playerRef) {
        // The store is compared by identity, so a valid ref owned by another world's store is not
        // resolvable here.
        return store != null && playerRef != null && playerRef.isValid() && playerRef.getStore() == store;
    }

    @Nullable
    private static MovementStatesComponent getMovementStatesComponent(@Nonnull Store<EntityStore> store,
                                                                      @Nullable Ref<EntityStore> playerRef) {
        if (!isResolvableInStore(store, playerRef)) {
            return null;
        }

        // An IllegalStateException from the lookup is treated as a missing component, which makes
        // tickPlayerState drop the entry.
        try {
            return store.getComponent(playerRef, EntityModule.get().getMovementStatesComponentType());
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    @Nullable
    private static ActiveAnimationComponent getActiveAnimationComponent(@Nonnull Store<EntityStore> store,
                                                                        @Nullable Ref<EntityStore> playerRef) {
        if (!isResolvableInStore(store, playerRef)) {
            return null;
        }

        try {
            return store.getComponent(playerRef, EntityModule.get().getActiveAnimationComponentType());
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    private static final class GliderState {
        @Nullable
        private Ref<EntityStore> playerRef;
        /**
         * True once the glide animation has been set for the current glide; reset by enableFor.
         */
        private boolean glideApplied;
    }
}
