/*
 * Every half second per world, this goes through the world's players and records the weather level
 * seen by each holder of a relevant item, for per-player and per-world lookups. It sends a chat
 * notice when a holder's level changes to rain or storm. It also tops up each positive signature
 * energy gain by the extra amount that the weather scaling returns. tickStore drives the work, and
 * the two getters only read what the last tick stored. All state lives in static concurrent maps
 * keyed by player UUID or by a world key, and clearRuntimeState empties them all.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

final class MjolnirWeatherSignatureEnergyBonusService {

    /**
     * Minimum wall-clock gap between two processed ticks of the same world key.
     */
    private static final long TICK_INTERVAL_MS = 500L;
    /**
     * Gains and bonuses at or below this size are ignored, so float noise never adds energy.
     */
    private static final float EPSILON = 0.0001F;

    /**
     * Signature energy value per player after the last processed tick, with any bonus included;
     * this is the baseline for the next delta.
     */
    private static final Map<UUID, Float> LAST_SIGNATURE_ENERGY = new ConcurrentHashMap<>();
    /**
     * Level that a player was last notified about, so a notice goes out only when the level
     * changes.
     */
    private static final Map<UUID, MjolnirWeatherDamageBonus.WeatherLevel> LAST_WEATHER_NOTICE = new ConcurrentHashMap<>();
    private static final Map<UUID, MjolnirWeatherDamageBonus.WeatherLevel> CURRENT_WEATHER_LEVEL = new ConcurrentHashMap<>();
    /**
     * Keyed by getWorldTickKey. Each processed tick resets the entry to NONE and then raises it
     * player by player.
     */
    private static final Map<Integer, MjolnirWeatherDamageBonus.WeatherLevel> CURRENT_WORLD_WEATHER_LEVEL = new ConcurrentHashMap<>();
    /**
     * Last processed time per world key; a missing key reads as 0, so the first call for a world
     * always runs.
     */
    private static final Map<Integer, Long> LAST_TICK_MS = new ConcurrentHashMap<>();

    private MjolnirWeatherSignatureEnergyBonusService() {
    }

    static void clearRuntimeState() {
        LAST_SIGNATURE_ENERGY.clear();
        LAST_WEATHER_NOTICE.clear();
        CURRENT_WEATHER_LEVEL.clear();
        CURRENT_WORLD_WEATHER_LEVEL.clear();
        LAST_TICK_MS.clear();
    }

    /** Last detected weather level for a player. */
    static MjolnirWeatherDamageBonus.WeatherLevel getDetectedWeatherLevel(@Nullable UUID playerUuid) {
        if (playerUuid == null) return MjolnirWeatherDamageBonus.WeatherLevel.NONE;
        return CURRENT_WEATHER_LEVEL.getOrDefault(playerUuid, MjolnirWeatherDamageBonus.WeatherLevel.NONE);
    }

    /** Highest weather level detected among the players of the store's world. */
    static MjolnirWeatherDamageBonus.WeatherLevel getDetectedWorldWeatherLevel(@Nullable Store<EntityStore> store) {
        if (store == null || store.getExternalData() == null) return MjolnirWeatherDamageBonus.WeatherLevel.NONE;
        // Uses the same world key as tickStore, so this returns the level computed on that world's
        // most recent processed tick.
        return CURRENT_WORLD_WEATHER_LEVEL.getOrDefault(getWorldTickKey(store.getExternalData()), MjolnirWeatherDamageBonus.WeatherLevel.NONE);
    }

    static void tickStore(Store<EntityStore> store) {
        if (!MjolnirWeatherRuntimeState.isActive()) return;
        if (store == null) return;

        EntityStore entityStore = store.getExternalData();
        if (entityStore == null || entityStore.getWorld() == null) return;

        long nowMs = System.currentTimeMillis();
        int worldKey = getWorldTickKey(entityStore);
        long previousTickMs = LAST_TICK_MS.getOrDefault(worldKey, 0L);
        // Per-world throttle: the time is stamped before any player work, so a tick that returns
        // early below still uses up its half-second slot.
        if (nowMs - previousTickMs < TICK_INTERVAL_MS) return;
        LAST_TICK_MS.put(worldKey, nowMs);

        World world = entityStore.getWorld();
        Collection<PlayerRef> playerRefs = world.getPlayerRefs();
        // Returning before the reset leaves the world's previous level stored while no players are
        // present.
        if (playerRefs == null || playerRefs.isEmpty()) return;

        // Reset before the player loop; upgradeWorldWeatherLevel then raises it to the highest
        // level any holder reports this tick.
        CURRENT_WORLD_WEATHER_LEVEL.put(worldKey, MjolnirWeatherDamageBonus.WeatherLevel.NONE);

        int sigStatId = DefaultEntityStatTypes.getSignatureEnergy();
        // A negative id means the stat type is not available. Returning here happens after the
        // reset, so no weather levels or notices are updated on such ticks.
        if (sigStatId < 0) return;

        for (PlayerRef playerRefHandle : playerRefs) {
            if (playerRefHandle == null || !playerRefHandle.isValid()) continue;
            Ref<EntityStore> playerRef = playerRefHandle.getReference();
            if (!isResolvablePlayerRef(store, playerRef)) continue;
            UUID playerUuid = getPlayerUuid(store, playerRef);
            if (playerUuid == null) continue;

            // Weather tracking and notices run before the stat checks, so they still happen for
            // players who have no stat map or no signature energy value.
            tickWeatherNotice(store, playerRef, playerUuid);

            EntityStatMap statMap = getEntityStatMap(store, playerRef);
            if (statMap == null) continue;

            EntityStatValue statValue = statMap.get(sigStatId);
            if (statValue == null) continue;

            float currentValue = statValue.get();
            // The first sighting of a player only seeds the baseline, so no bonus applies to
            // energy the player already had.
            Float previous = LAST_SIGNATURE_ENERGY.putIfAbsent(playerUuid, currentValue);
            if (previous == null) continue;

            // Example: previous 10, current 14 gives a delta of 4. If the scaling returns 6, the
            // bonus is 6 - 4 = 2 and the stat becomes 16. Drops and zero changes only move the
            // baseline.
            float delta = currentValue - previous;
            if (delta > EPSILON) {
                float bonusDelta = MjolnirWeatherDamageBonus.scalePositiveSignatureEnergyGain(store, playerRef, delta) - delta;
                if (bonusDelta > EPSILON) {
                    statMap.addStatValue(sigStatId, bonusDelta);
                    EntityStatValue updated = statMap.get(sigStatId);
                    // Re-reading after the add stores the post-bonus value, so the bonus itself is
                    // not seen as a new gain on the next tick.
                    currentValue = updated == null ? currentValue : updated.get();
                }
            }
            LAST_SIGNATURE_ENERGY.put(playerUuid, currentValue);
        }
    }

    private static boolean isResolvablePlayerRef(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        // Checking the ref's own store rejects refs that belong to another world's store, so they
        // are never looked up here.
        return store != null && playerRef != null && playerRef.isValid() && playerRef.getStore() == store;
    }

    private static EntityStatMap getEntityStatMap(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (!isResolvablePlayerRef(store, playerRef)) return null;
        try {
            return store.getComponent(playerRef, EntityStatMap.getComponentType());
        } catch (IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    private static void tickWeatherNotice(Store<EntityStore> store, Ref<EntityStore> playerRef, UUID playerUuid) {
        if (store == null || playerRef == null || !playerRef.isValid() || playerUuid == null) return;

        // Players without the item lose both entries, so getDetectedWeatherLevel returns NONE for
        // them and a later pickup starts again from NONE.
        if (!MjolnirWeatherDamageBonus.hasRelevantItemInInventory(store, playerRef)) {
            LAST_WEATHER_NOTICE.remove(playerUuid);
            CURRENT_WEATHER_LEVEL.remove(playerUuid);
            return;
        }

        MjolnirWeatherDamageBonus.WeatherLevel currentLevel = MjolnirWeatherDamageBonus.getWeatherLevel(store, playerRef);
        CURRENT_WEATHER_LEVEL.put(playerUuid, currentLevel);
        upgradeWorldWeatherLevel(store, currentLevel);
        MjolnirWeatherDamageBonus.WeatherLevel oldLevel = LAST_WEATHER_NOTICE.getOrDefault(playerUuid, MjolnirWeatherDamageBonus.WeatherLevel.NONE);
        // A change back to NONE is still recorded below, but it sends no message; only RAIN and
        // STORM produce text.
        if (currentLevel == oldLevel) return;
        LAST_WEATHER_NOTICE.put(playerUuid, currentLevel);

        PlayerRef playerState = store.getComponent(playerRef, PlayerRef.getComponentType());
        if (playerState == null) return;

        if (currentLevel == MjolnirWeatherDamageBonus.WeatherLevel.RAIN) {
            playerState.sendMessage(Message.raw(MjolnirWeatherDamageBonus.RAIN_BONUS_MESSAGE));
        } else if (currentLevel == MjolnirWeatherDamageBonus.WeatherLevel.STORM) {
            playerState.sendMessage(Message.raw(MjolnirWeatherDamageBonus.STORM_BONUS_MESSAGE));
        }
    }

    private static UUID getPlayerUuid(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (!isResolvablePlayerRef(store, playerRef)) return null;
        try {
            UUIDComponent uuidComponent = store.getComponent(playerRef, UUIDComponent.getComponentType());
            return uuidComponent == null ? null : uuidComponent.getUuid();
        } catch (IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    /**
     * Built from the identity hashes of the World object and, when present, its config, combined
     * as 31 * world + config. A replaced World object therefore gets a new key.
     */
    private static int getWorldTickKey(EntityStore entityStore) {
        int key = System.identityHashCode(entityStore.getWorld());
        if (entityStore.getWorld().getWorldConfig() != null) {
            key = 31 * key + System.identityHashCode(entityStore.getWorld().getWorldConfig());
        }
        return key;
    }

    private static void upgradeWorldWeatherLevel(Store<EntityStore> store, MjolnirWeatherDamageBonus.WeatherLevel currentLevel) {
        if (store == null || store.getExternalData() == null || currentLevel == null) return;
        int worldKey = getWorldTickKey(store.getExternalData());
        MjolnirWeatherDamageBonus.WeatherLevel previous = CURRENT_WORLD_WEATHER_LEVEL.getOrDefault(worldKey, MjolnirWeatherDamageBonus.WeatherLevel.NONE);
        // Keeps whichever level has the higher enum ordinal, so the world level is the maximum
        // over players in declaration order.
        if (currentLevel.ordinal() > previous.ordinal()) {
            CURRENT_WORLD_WEATHER_LEVEL.put(worldKey, currentLevel);
        }
    }
}
