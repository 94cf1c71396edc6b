/*
 * Removes a named entity effect from a player once they land after having been in the air. arm
 * registers the player with the effect id and the store they were in. tickStore, run on each store
 * tick, walks the shared map and drops each entry that is done or whose player can no longer be
 * found. An entry armed while the player stands on the ground waits until they first leave it, so
 * the effect survives the takeoff.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public final class MjolnirLaunchGroundCleanupService {
   /**
    * Keyed by player UUID, so arming again replaces the earlier entry and resets its airborne
    * flag.
    */
   private static final Map<UUID, CleanupState> ACTIVE = new ConcurrentHashMap<>();

   private MjolnirLaunchGroundCleanupService() {
   }

   /**
    * Ignores a null or blank effect id and a player ref that is no longer valid, without reporting
    * anything.
    */
   public static void arm(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> playerRef, @Nonnull String groundEffectId) {
      if (playerUuid != null && playerRef != null && playerRef.isValid() && groundEffectId != null && !groundEffectId.isBlank()) {
         CleanupState state = new CleanupState();
         state.playerRef = playerRef;
         state.armedStore = playerRef.getStore();
         state.effectId = groundEffectId;
         state.seenAirborne = false;
         ACTIVE.put(playerUuid, state);
      }
   }

   public static void tickStore(@Nonnull Store<EntityStore> store) {
      // Returns early, leaving entries untouched, when nothing is armed or the store has no entity
      // store or world.
      if (store != null && !ACTIVE.isEmpty()) {
         EntityStore entityStore = store.getExternalData();
         if (entityStore != null) {
            World world = entityStore.getWorld();
            if (world != null) {
               ACTIVE.entrySet().removeIf(entry -> !tickOne(store, world, entry.getKey(), entry.getValue()));
            }
         }
      }
   }

   // Returns false once the entry should be dropped: the effect is cleared on the first landing after being airborne.
   private static boolean tickOne(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull UUID playerUuid, @Nonnull CleanupState state) {
      // Entries bound to another store are kept unchanged, so each store only advances its own
      // players.
      if (state.armedStore != null && state.armedStore != store) {
         return true;
      } else {
         Ref<EntityStore> playerRef = state.playerRef;
         // A stale ref, or one from another store, is re-resolved by UUID in this world and the
         // entry rebinds to this store. If the player is not found here, the entry is dropped.
         if (playerRef == null || playerRef.getStore() != store || !playerRef.isValid()) {
            playerRef = world.getEntityRef(playerUuid);
            if (playerRef == null || !playerRef.isValid()) {
               return false;
            }

            state.playerRef = playerRef;
            state.armedStore = store;
         }

         // Missing movement data ends tracking without clearing the effect.
         MovementStatesComponent movementComponent = store.getComponent(playerRef, EntityModule.get().getMovementStatesComponentType());
         if (movementComponent == null) {
            return false;
         } else {
            MovementStates movementStates = movementComponent.getMovementStates();
            if (movementStates == null) {
               return false;
            } else {
               boolean onGround = movementStates.onGround;
               // Trace: armed on the ground, later ticks on the ground keep waiting. A tick in the
               // air sets seenAirborne, and further airborne ticks keep the entry. The first
               // grounded tick after that clears the effect and drops the entry.
               if (!state.seenAirborne) {
                  if (!onGround) {
                     state.seenAirborne = true;
                  }

                  return true;
               } else if (!onGround) {
                  return true;
               } else {
                  clearEffect(store, playerRef, state.effectId);
                  return false;
               }
            }
         }
      }
   }

   /**
    * Each lookup can fail quietly: no effect controller, no effect asset map, or an unknown id
    * leaves the player unchanged.
    */
   private static void clearEffect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef, @Nonnull String effectId) {
      if (effectId != null && !effectId.isBlank()) {
         EffectControllerComponent effectController = store.getComponent(
            playerRef, EffectControllerComponent.getComponentType()
         );
         if (effectController == null) {
            return;
         }

         IndexedLookupTableAssetMap<String, EntityEffect> effectMap = EntityEffect.getAssetMap();
         if (effectMap == null) {
            return;
         }

         int effectIndex = effectMap.getIndexOrDefault(effectId, -1);
         if (effectIndex < 0) {
            return;
         }

         effectController.removeEffect(playerRef, effectIndex, store);
      }
   }

   /**
    * Mutable per-player record; tick code updates its fields in place, while only the surrounding
    * map is concurrent.
    */
   private static final class CleanupState {
      private Ref<EntityStore> playerRef;
      private Store<EntityStore> armedStore;
      private String effectId;
      private boolean seenAirborne;
   }
}
