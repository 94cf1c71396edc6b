/*
 * Keeps the Mjolnir overcharged effect and two stats in step for every player, at most once per
 * 200 ms per world. tickStore throttles using a static map from a per-world key to the last sync
 * time. It then resolves the effect and both stat indices from the asset maps and skips the pass
 * if any of them is missing. Finally it walks every chunk holding Player components: a player with
 * the effect and a status of 1 or more has status reset to 0, while a player without the effect,
 * with casting and status both below 1, gets the effect added.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

final class MjolnirOverchargedStatusSyncService {
   private static final long SYNC_INTERVAL_MS = 200L;
   private static final String OVERCHARGED_EFFECT_ID = "Mjolnir_Overcharged_Effect";
   private static final String OVERCHARGED_STATUS_STAT_ID = "MjolnirOverchargedStatus";
   private static final String OVERCHARGED_CASTING_STAT_ID = "MjolnirOverchargedCasting";
   /**
    * Shared across calls and threads; keyed by getWorldTickKey and holding
    * System.currentTimeMillis values.
    */
   private static final Map<Integer, Long> LAST_SYNC_MS = new ConcurrentHashMap<>();

   private MjolnirOverchargedStatusSyncService() {
   }

   static void tickStore(Store<EntityStore> store) {
      if (store != null) {
         EntityStore entityStore = store.getExternalData();
         if (entityStore != null && entityStore.getWorld() != null) {
            long nowMs = System.currentTimeMillis();
            int worldKey = getWorldTickKey(entityStore);
            // A world seen for the first time defaults to 0, so its first tick syncs straight
            // away.
            long lastSyncMs = LAST_SYNC_MS.getOrDefault(worldKey, 0L);
            // Example: with the last sync at 1000 ms, a tick at 1150 ms (150 elapsed) is skipped,
            // while one at 1200 ms runs and records 1200.
            if (nowMs - lastSyncMs >= SYNC_INTERVAL_MS) {
               // The time is recorded before the asset checks, so a pass skipped for missing
               // assets still waits the full interval before the next attempt.
               LAST_SYNC_MS.put(worldKey, nowMs);
               EntityEffect overchargedEffect = EntityEffect.getAssetMap().getAsset(OVERCHARGED_EFFECT_ID);
               int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(OVERCHARGED_EFFECT_ID, -1);
               int statusStatId = EntityStatType.getAssetMap().getIndexOrDefault(OVERCHARGED_STATUS_STAT_ID, -1);
               int castingStatId = EntityStatType.getAssetMap().getIndexOrDefault(OVERCHARGED_CASTING_STAT_ID, -1);
               // getIndexOrDefault returns -1 for an unregistered asset, and any one missing
               // disables the whole pass.
               if (effectIndex >= 0 && statusStatId >= 0 && castingStatId >= 0 && overchargedEffect != null) {
                  BiConsumer<ArchetypeChunk<EntityStore>, CommandBuffer<EntityStore>> chunkConsumer = (chunk, commandBuffer) -> {
                     for (int index = 0; index < chunk.size(); index++) {
                        Ref<EntityStore> playerRef = chunk.getReferenceTo(index);
                        if (playerRef != null && playerRef.isValid()) {
                           EffectControllerComponent effectController = commandBuffer.getComponent(playerRef, EffectControllerComponent.getComponentType());
                           EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
                           // Players lacking either component are left alone.
                           if (effectController != null && statMap != null) {
                              boolean hasOverchargedEffect = effectController.hasEffect(effectIndex);
                              // Missing entries fall back to status 1 and casting 0. A player
                              // whose stat map has no status entry therefore reads 1 and never has
                              // the effect added.
                              float overchargedStatus = getStatValue(statMap, statusStatId, 1.0F);
                              float overchargedCasting = getStatValue(statMap, castingStatId, 0.0F);
                              // Keep the status stat and the overcharged effect consistent with each other
                              if (hasOverchargedEffect) {
                                 if (overchargedStatus >= 1.0F) {
                                       statMap.setStatValue(statusStatId, 0.0F);
                                    }
                              } else if (overchargedCasting < 1.0F && overchargedStatus < 1.0F) {
                                 // Example: with casting at 0, status at 0.5 and no effect
                                 // present, the effect is applied using the outer store.
                                 effectController.addEffect(playerRef, overchargedEffect, store);
                              }
                           }
                        }
                     }
                  };
                  store.forEachChunk(Player.getComponentType(), chunkConsumer);
               }
            }
         }
      }
   }

   /**
    * Returns the stat's current value, or the fallback when the map has no entry for statId.
    */
   private static float getStatValue(EntityStatMap statMap, int statId, float fallback) {
      EntityStatValue statValue = statMap.get(statId);
      return statValue == null ? fallback : statValue.get();
   }

   /**
    * Combines the identity hashes of the world and, when present, its config using the 31
    * multiplier, so the throttle is tracked per world object rather than per store instance.
    */
   private static int getWorldTickKey(EntityStore entityStore) {
      int hash = System.identityHashCode(entityStore.getWorld());
      if (entityStore.getWorld().getWorldConfig() != null) {
         hash = 31 * hash + System.identityHashCode(entityStore.getWorld().getWorldConfig());
      }

      return hash;
   }
}
