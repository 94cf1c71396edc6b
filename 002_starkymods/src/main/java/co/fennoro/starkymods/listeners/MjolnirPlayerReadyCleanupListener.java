/*
 * Cleans up Mjolnir combat state on a player when they become ready and when they disconnect, so
 * protective or overcharged effects do not carry over. On ready, it queues an overcharged-mode
 * shutdown on the player's world, asks MjolnirWeatherUtil to revert weather for that player, and
 * schedules three delayed cleanup passes. On disconnect, it only queues the overcharged shutdown
 * on the world the player was last in. Every task captures the player UUID rather than a ref and
 * resolves a fresh ref inside the task on the world's executor, so a pass quietly does nothing
 * once the player no longer resolves there. All members are static, and the class keeps no mutable
 * state.
 */
package co.fennoro.starkymods.listeners;

import co.fennoro.starkymods.interactions.MjolnirWeatherUtil;
import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public final class MjolnirPlayerReadyCleanupListener {

   private static final boolean DEBUG = false;

   /**
    * Added at the end of each non-creative cleanup pass, after invulnerability has been stripped.
    * It is looked up by id on every pass and skipped if the asset is absent.
    */
   private static final String CLEAR_INVULNERABILITY_EFFECT_ID = "Mjolnir_Clear_Invulnerability";
   /**
    * Each entry produces one pass, so a ready event causes passes at about 5, 10 and 15 seconds.
    * An entry of zero or less would instead run on the world's next execute turn.
    */
   private static final long[] CLEANUP_RETRY_DELAYS_MS = new long[]{5000L, 10000L, 15000L};
   /**
    * Every pass removes these ids in any game mode, whether or not they grant protection. An id
    * missing from the effect asset map is skipped without error.
    */
   private static final String[] EFFECT_IDS_TO_CLEAR = new String[]{
      "Mjolnir_Downstrike_Fall_Damage_Resistance",
      "Mjolnir_Downstrike_Fall_Damage_Resistance_O",
      "Mjolnir_Glide_Fall_Damage_Resistance",
      "Mjolnir_Jump_Hit_Fall_Damage_Resistance",
      "Mjolnir_Jump_Hit_Fall_Damage_Resistance_O",
      "Mjolnir_Launch_Fall_Damage_Resistance",
      "Mjolnir_Launch_Fall_Damage_Resistance_O",
      "Mjolnir_Launch_SetOff_Fall_Damage_Resistance",
      "Mjolnir_Secondary_Throw_Damage_Resistance",
      "Mjolnir_Secondary_Throw_Damage_Resistance_O",
      "Mjolnir_Signature_Damage_Resistance",
      "Mjolnir_Signature_Damage_Resistance_O",
      "Mjolnir_Signature_Damage_Resistance_O2",
      "Mjolnir_Groundslam_Guard_Invulnerability",
      "Mjolnir_Invulnerability",
      "Mjolnir_Overcharged_Cast_Invulnerability",
      "Mjolnir_Signature",
      "Mjolnir_Signature_OE",
      "Mjolnir_Throw_Resistance",
      "Mjolnir_Throw_Resistance_O",
      "Mjolnir_ShieldCapLeft_Marker",
      "Mjolnir_ShieldCap_Kick_Window_Marker"
   };

   /**
    * These ids and the two stat ids below are resolved to indexes in endOverchargedMode. A missing
    * asset gives index -1, and that effect or stat is then treated as inactive.
    */
   private static final String OVERCHARGED_MODE_EFFECT_ID = "Mjolnir_Overcharged_Effect";
   private static final String OVERCHARGED_VISUAL_EFFECT_ID = "Mjolnir_Overcharged_VIsual";
   private static final String OVERCHARGED_SOUND_EFFECT_ID = "Mjolnir_Overcharged_Sound";
   private static final String CHARGED_SOUND_REMOVAL_EFFECT_ID = "Mjolnir_Charged_Sound_Removal";
   private static final String OVERCHARGED_STATUS_STAT_ID = "MjolnirOverchargedStatus";
   private static final String OVERCHARGED_CASTING_STAT_ID = "MjolnirOverchargedCasting";

   /**
    * Never instantiated; the event handlers are static.
    */
   private MjolnirPlayerReadyCleanupListener() {
   }

   /**
    * The overcharged shutdown is queued first, then the weather revert is requested, which queues
    * its own task on every live world. The delayed cleanup passes are scheduled last. Events with
    * no player, an invalid ref or a dead world are ignored.
    */
   public static void onPlayerReady(@Nonnull PlayerReadyEvent event) {
      Player player = event.getPlayer();
      Ref<EntityStore> playerRef = event.getPlayerRef();
      // A ref that is already invalid would make the later by-UUID lookup pointless, so the event
      // is dropped here.
      if (player == null || playerRef == null || !playerRef.isValid()) {
         return;
      }

      World world = player.getWorld();
      if (world == null || !world.isAlive()) {
         return;
      }

      // Only the UUID is passed on, because every scheduled task re-resolves the entity when it
      // runs.
      UUID playerUuid = MjolnirPlayerRefs.getUuid(player);
      scheduleOverchargedEnd(world, playerUuid);
      // Weather revert is independent of the world checks below it; the float argument is
      // forwarded unchanged.
      MjolnirWeatherUtil.revertForPlayerAnywhere(playerUuid, 0.5F);
      // Cleanup passes are scheduled only from the ready path, never from disconnect.
      scheduleCleanupPasses(world, playerUuid);
   }

   /**
    * The disconnect path ends overcharged mode only, with no cleanup passes or weather revert. A
    * null event, ref, UUID or world ends it quietly.
    */
   public static void onPlayerDisconnect(PlayerDisconnectEvent event) {
      if (event == null) {
         return;
      }

      PlayerRef playerRef = event.getPlayerRef();
      if (playerRef == null) {
         return;
      }

      UUID playerUuid = playerRef.getUuid();
      // The world UUID stored on the PlayerRef selects the world whose thread runs the shutdown
      // task.
      UUID worldUuid = playerRef.getWorldUuid();
      if (playerUuid == null || worldUuid == null) {
         return;
      }

      Universe universe = Universe.get();
      World world = universe == null ? null : universe.getWorld(worldUuid);
      if (world == null || !world.isAlive()) {
         return;
      }

      // The task runs later, so if the UUID no longer resolves to a valid ref in that world by
      // then, nothing is changed.
      scheduleOverchargedEnd(world, playerUuid);
   }

   private static void scheduleOverchargedEnd(@Nonnull World world, @Nonnull UUID playerUuid) {
      // Queued rather than run inline so component access happens on the world's own executor. The
      // alive check is repeated because the world can stop between queueing and running.
      world.execute(() -> {
         if (!world.isAlive()) {
            return;
         }

         Ref<EntityStore> playerRef = world.getEntityRef(playerUuid);
         if (playerRef == null || !playerRef.isValid()) {
            return;
         }

         Store<EntityStore> store = playerRef.getStore();
         if (store != null) {
            endOverchargedMode(playerRef, store);
         }
      });
   }

   /**
    * Treats overcharged mode as active if any of the mode, visual or sound effects is present or
    * the status stat is below 1.0. For example, status 0.4 with no effects zeroes casting, sets
    * status to 1.0 and returns at once. Status 1.0 with the mode effect active zeroes casting,
    * removes that effect and adds the sound-removal effect.
    */
   private static void endOverchargedMode(@Nonnull Ref<EntityStore> playerRef, @Nonnull Store<EntityStore> store) {
      IndexedLookupTableAssetMap<String, EntityEffect> effectMap = EntityEffect.getAssetMap();
      EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
      if (effectMap == null || effectController == null) {
         return;
      }

      int modeIndex = effectMap.getIndexOrDefault(OVERCHARGED_MODE_EFFECT_ID, -1);
      int visualIndex = effectMap.getIndexOrDefault(OVERCHARGED_VISUAL_EFFECT_ID, -1);
      int soundIndex = effectMap.getIndexOrDefault(OVERCHARGED_SOUND_EFFECT_ID, -1);
      boolean modeActive = modeIndex >= 0 && hasActiveEffect(effectController, modeIndex);
      boolean visualActive = visualIndex >= 0 && hasActiveEffect(effectController, visualIndex);
      boolean soundActive = soundIndex >= 0 && hasActiveEffect(effectController, soundIndex);

      EntityStatMap statMap = store.getComponent(playerRef, EntityStatMap.getComponentType());
      int statusStatId = EntityStatType.getAssetMap().getIndexOrDefault(OVERCHARGED_STATUS_STAT_ID, -1);
      int castingStatId = EntityStatType.getAssetMap().getIndexOrDefault(OVERCHARGED_CASTING_STAT_ID, -1);
      // Defaulting to 1.0 makes a missing stat map, stat id or stat value count as not
      // overcharged.
      float statusValue = 1.0F;
      if (statMap != null && statusStatId >= 0) {
         EntityStatValue stat = statMap.get(statusStatId);
         if (stat != null) {
            statusValue = stat.get();
         }
      }

      // With nothing active, the method returns before any stat or effect change, so the
      // sound-removal effect is not added.
      if (!modeActive && !visualActive && !soundActive && statusValue >= 1.0F) {
         return;
      }

      // Casting is reset whenever overcharged mode is detected, before either the stat branch or
      // the effect branch runs.
      if (statMap != null && castingStatId >= 0) {
         statMap.setStatValue(castingStatId, 0.0F);
      }

      // This branch returns before any effect removal. Effects still active are removed by a later
      // call, such as the next cleanup pass, which reads the status as 1.0 and falls through.
      if (statMap != null && statusStatId >= 0 && statusValue < 1.0F) {
         statMap.setStatValue(statusStatId, 1.0F);
         return;
      }

      // Each effect is removed with COMPLETE behaviour, in the order visual, mode, then sound.
      if (visualActive) {
         effectController.removeEffect(playerRef, visualIndex, RemovalBehavior.COMPLETE, store);
      }

      if (modeActive) {
         effectController.removeEffect(playerRef, modeIndex, RemovalBehavior.COMPLETE, store);
      }

      if (soundActive) {
         effectController.removeEffect(playerRef, soundIndex, RemovalBehavior.COMPLETE, store);
      }

      // Added whenever this point is reached, even if the overcharged sound effect was not active.
      EntityEffect soundRemovalEffect = effectMap.getAsset(CHARGED_SOUND_REMOVAL_EFFECT_ID);
      if (soundRemovalEffect != null) {
         effectController.addEffect(playerRef, soundRemovalEffect, store);
      }
   }

   private static void scheduleCleanupPasses(@Nonnull World world, @Nonnull UUID playerUuid) {
      // One independent timer per delay; the passes do not wait on one another.
      for (long delayMs : CLEANUP_RETRY_DELAYS_MS) {
         scheduleCleanup(world, playerUuid, delayMs);
      }
   }

   /**
    * When the delay is positive, a future that is never completed by hand is completed with null
    * by completeOnTimeout after delayMs. thenRunAsync then hands the task to the world, which
    * serves as its Executor, so the pass runs on the world thread and not on the timer thread.
    */
   private static void scheduleCleanup(@Nonnull World world, @Nonnull UUID playerUuid, long delayMs) {
      Runnable task = () -> {
         if (!world.isAlive()) {
            return;
         }

         // The ref is resolved afresh for each pass, so one held from the ready event is never
         // reused.
         Ref<EntityStore> currentPlayerRef = world.getEntityRef(playerUuid);
         if (currentPlayerRef == null || !currentPlayerRef.isValid()) {
            return;
         }

         cleanupPlayer(currentPlayerRef, delayMs);
      };

      if (delayMs <= 0L) {
         world.execute(task);
         return;
      }

      CompletableFuture<Void> timer = new CompletableFuture<>();
      timer.completeOnTimeout(null, delayMs, TimeUnit.MILLISECONDS).thenRunAsync(task, world);
   }

   /**
    * Runs only if the entity still has a Player component, an effect controller, and the effect
    * asset map is loaded. It ends overcharged mode first, then removes the listed ids, then sweeps
    * active effects according to game mode.
    */
   private static void cleanupPlayer(Ref<EntityStore> playerRef, long delayMs) {
      if (!playerRef.isValid()) {
         return;
      }

      Store<EntityStore> store = playerRef.getStore();
      if (store == null) {
         return;
      }

      Player player = store.getComponent(playerRef, Player.getComponentType());
      if (player == null) {
         return;
      }

      EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
      if (effectController == null) {
         return;
      }

      IndexedLookupTableAssetMap<String, EntityEffect> effectMap = EntityEffect.getAssetMap();
      if (effectMap == null) {
         return;
      }

      logCleanupState("before", player, playerRef, store, effectController, effectMap, delayMs);
      // Running this before the list removal means overcharged effects are cleared through their
      // own rules, including the stat reset.
      endOverchargedMode(playerRef, store);

      for (String effectId : EFFECT_IDS_TO_CLEAR) {
         removeEffectIfActive(effectController, playerRef, store, effectMap, effectId);
      }

      // Creative players lose only damage-resistance effects. Invulnerability effects, the
      // Intangible and Invulnerable components and the controller flag stay as they are, and the
      // clear effect is not added.
      if (player.getGameMode() == GameMode.Creative) {
         clearAnyActiveResistanceEffects(effectController, playerRef, store, effectMap);
         return;
      }
      // In other game modes, any effect granting invulnerability or damage resistance is removed,
      // including ones not named in the list.
      clearAnyActiveProtectionEffects(effectController, playerRef, store, effectMap);

      // Each component is checked for presence before it is removed.
      if (store.getComponent(playerRef, Intangible.getComponentType()) != null) {
         store.tryRemoveComponent(playerRef, Intangible.getComponentType());
      }

      if (store.getComponent(playerRef, Invulnerable.getComponentType()) != null) {
         store.tryRemoveComponent(playerRef, Invulnerable.getComponentType());
      }

      // The controller's own invulnerable flag is reset separately from removing effects and
      // components.
      effectController.setInvulnerable(false);

      EntityEffect clearInvulnerabilityEffect = effectMap.getAsset(CLEAR_INVULNERABILITY_EFFECT_ID);
      if (clearInvulnerabilityEffect != null) {
         effectController.addEffect(playerRef, clearInvulnerabilityEffect, store);
      }

      logCleanupState("after", player, playerRef, store, effectController, effectMap, delayMs);
   }

   /**
    * Resolves the id to an index and scans the active indexes for it. Removal is forced on the
    * first match, and a missing asset or an empty active list does nothing.
    */
   private static void removeEffectIfActive(@Nonnull EffectControllerComponent effectController,
                                            @Nonnull Ref<EntityStore> playerRef,
                                            @Nonnull Store<EntityStore> store,
                                            @Nonnull IndexedLookupTableAssetMap<String, EntityEffect> effectMap,
                                            @Nonnull String effectId) {
      int effectIndex = effectMap.getIndexOrDefault(effectId, -1);
      if (effectIndex < 0) {
         return;
      }

      int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
      if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
         return;
      }

      for (int activeEffectIndex : activeEffectIndexes) {
         if (activeEffectIndex == effectIndex) {
            forceRemoveEffect(effectController, playerRef, store, effectIndex);
            return;
         }
      }
   }

   /**
    * Decides protection from each effect's asset data, not its id: either isInvulnerable or a
    * non-empty damage resistance map qualifies.
    */
   private static void clearAnyActiveProtectionEffects(@Nonnull EffectControllerComponent effectController,
                                                       @Nonnull Ref<EntityStore> playerRef,
                                                       @Nonnull Store<EntityStore> store,
                                                       @Nonnull IndexedLookupTableAssetMap<String, EntityEffect> effectMap) {
      int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
      if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
         return;
      }

      for (int effectIndex : activeEffectIndexes) {
         // An active index with no asset is skipped, because its properties cannot be read.
         EntityEffect entityEffect = effectMap.getAsset(effectIndex);
         if (entityEffect == null) {
            continue;
         }

         boolean grantsInvulnerability = entityEffect.isInvulnerable();
         boolean grantsDamageResistance = entityEffect.getDamageResistanceValues() != null
            && !entityEffect.getDamageResistanceValues().isEmpty();
         if (!grantsInvulnerability && !grantsDamageResistance) {
            continue;
         }

         forceRemoveEffect(effectController, playerRef, store, effectIndex);
      }
   }

   /**
    * Matches clearAnyActiveProtectionEffects except that invulnerability alone does not qualify,
    * so a purely invulnerable effect stays.
    */
   private static void clearAnyActiveResistanceEffects(@Nonnull EffectControllerComponent effectController,
                                                       @Nonnull Ref<EntityStore> playerRef,
                                                       @Nonnull Store<EntityStore> store,
                                                       @Nonnull IndexedLookupTableAssetMap<String, EntityEffect> effectMap) {
      int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
      if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
         return;
      }

      for (int effectIndex : activeEffectIndexes) {
         EntityEffect entityEffect = effectMap.getAsset(effectIndex);
         if (entityEffect == null) {
            continue;
         }

         boolean grantsDamageResistance = entityEffect.getDamageResistanceValues() != null
            && !entityEffect.getDamageResistanceValues().isEmpty();
         if (!grantsDamageResistance) {
            continue;
         }

         forceRemoveEffect(effectController, playerRef, store, effectIndex);
      }
   }

   /**
    * Escalates through removal modes, checking after each: default, COMPLETE, INFINITE, then
    * DURATION, and it stops at the first that clears the index. For example, if the effect is
    * still active after the default and COMPLETE attempts but gone after INFINITE, DURATION is
    * never called. The last attempt is not checked.
    */
   private static void forceRemoveEffect(@Nonnull EffectControllerComponent effectController,
                                         @Nonnull Ref<EntityStore> playerRef,
                                         @Nonnull Store<EntityStore> store,
                                         int effectIndex) {
      effectController.removeEffect(playerRef, effectIndex, store);
      if (!hasActiveEffect(effectController, effectIndex)) {
         return;
      }

      effectController.removeEffect(playerRef, effectIndex, RemovalBehavior.COMPLETE, store);
      if (!hasActiveEffect(effectController, effectIndex)) {
         return;
      }

      effectController.removeEffect(playerRef, effectIndex, RemovalBehavior.INFINITE, store);
      if (!hasActiveEffect(effectController, effectIndex)) {
         return;
      }

      effectController.removeEffect(playerRef, effectIndex, RemovalBehavior.DURATION, store);
   }

   /**
    * Linear scan of the controller's active indexes; a null or empty array means not active.
    */
   private static boolean hasActiveEffect(@Nonnull EffectControllerComponent effectController, int effectIndex) {
      int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
      if (activeEffectIndexes != null && activeEffectIndexes.length != 0) {
         for (int activeEffectIndex : activeEffectIndexes) {
            if (activeEffectIndex == effectIndex) {
               return true;
            }
         }
      }
      return false;
   }

   private static void logCleanupState(@Nonnull String phase,
                                       @Nonnull Player player,
                                       @Nonnull Ref<EntityStore> playerRef,
                                       @Nonnull Store<EntityStore> store,
                                       @Nonnull EffectControllerComponent effectController,
                                       @Nonnull IndexedLookupTableAssetMap<String, EntityEffect> effectMap,
                                       long delayMs) {
   }

   /**
    * Formats each active effect as its id followed by its invulnerability, resistance, infinite
    * and duration values in braces. An index with no asset is shown as "#index(missing)".
    */
   private static String describeActiveEffects(@Nonnull EffectControllerComponent effectController,
                                               @Nonnull IndexedLookupTableAssetMap<String, EntityEffect> effectMap) {
      int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
      if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
         return "[]";
      }

      List<String> descriptions = new ArrayList<>();
      for (int effectIndex : activeEffectIndexes) {
         EntityEffect entityEffect = effectMap.getAsset(effectIndex);
         if (entityEffect == null) {
            descriptions.add("#" + effectIndex + "(missing)");
            continue;
         }

         boolean grantsInvulnerability = entityEffect.isInvulnerable();
         boolean grantsDamageResistance = entityEffect.getDamageResistanceValues() != null
            && !entityEffect.getDamageResistanceValues().isEmpty();
         descriptions.add(
            entityEffect.getId()
               + "{invul=" + grantsInvulnerability
               + ",resist=" + grantsDamageResistance
               + ",infinite=" + entityEffect.isInfinite()
               + ",duration=" + entityEffect.getDuration()
               + "}"
         );
      }

      // List.toString gives a bracketed, comma-separated form, which matches the "[]" returned
      // when no effects are active.
      return descriptions.toString();
   }
}
