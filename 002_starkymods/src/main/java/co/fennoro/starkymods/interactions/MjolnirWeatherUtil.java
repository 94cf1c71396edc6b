/*
 * Manages per-player weather overrides. applyWeatherIndex records an override on the player's
 * tracker and sends the index, and revertToNaturalWeather clears that override and sends the
 * forced or environment weather instead. Session ids let delayed callers check with
 * isSessionCurrent whether a newer session has replaced theirs; a revert removes the session.
 * noteOverrideDeadline records a deadline and starts one background sweep. Once a second, that
 * sweep reverts players whose deadline has passed, queuing the revert on every live world.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MjolnirWeatherUtil {

    /**
     * Grows across all players, so every session id handed out is unique and larger than the ones
     * before it.
     */
    private static final AtomicLong SESSION_COUNTER = new AtomicLong();
    /** playerUuid -> current active weather session id. */
    private static final Map<UUID, Long> ACTIVE_SESSIONS = new ConcurrentHashMap<>();
    /** playerUuid -> wall-clock ms after which the watchdog reverts the weather. */
    private static final Map<UUID, Long> OVERRIDE_DEADLINES = new ConcurrentHashMap<>();
    private static final AtomicBoolean WATCHDOG_STARTED = new AtomicBoolean();
    /**
     * Extra time added after the expected revert, so the sweep only acts when the normal revert
     * did not arrive.
     */
    private static final long DEADLINE_GRACE_MS = 2_000L;
    private static final long NO_REVERT_FAILSAFE_MS = 30_000L;

    private MjolnirWeatherUtil() {
    }

    static void noteOverrideDeadline(@Nullable UUID playerUuid, float revertSeconds) {
        if (playerUuid == null) return;
        // Example: 3 revert seconds give 3000 + 2000 = 5000 ms. Zero or negative seconds fall back
        // to a 30 second deadline. A later call replaces the player's earlier deadline.
        long ttlMs = revertSeconds > 0f
                ? (long) (revertSeconds * 1000f) + DEADLINE_GRACE_MS
                : NO_REVERT_FAILSAFE_MS;
        OVERRIDE_DEADLINES.put(playerUuid, System.currentTimeMillis() + ttlMs);
        ensureWatchdogStarted();
    }

    private static void ensureWatchdogStarted() {
        // compareAndSet lets exactly one caller schedule the sweep, even when several calls race.
        if (!WATCHDOG_STARTED.compareAndSet(false, true)) return;
        // First run after one second, then one second after each run ends. The task is never
        // cancelled.
        HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(MjolnirWeatherUtil::sweepOverdueOverrides, 1000L, 1000L, TimeUnit.MILLISECONDS);
    }

    private static void sweepOverdueOverrides() {
        try {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<UUID, Long>> it = OVERRIDE_DEADLINES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                if (now < entry.getValue()) continue;
                UUID playerUuid = entry.getKey();
                // The entry is removed before the revert, so a failing revert is not retried on
                // every later sweep.
                it.remove();
                // Overdue overrides fade back over one second.
                revertForPlayerAnywhere(playerUuid, 1.0f);
            }
        } catch (Throwable t) {
            System.out.println("[Mjolnir] Weather watchdog sweep failed: " + t.getMessage());
        }
    }

    public static void revertForPlayerAnywhere(@Nullable UUID playerUuid, float transitionSeconds) {
        if (playerUuid == null) return;
        try {
            Universe universe = Universe.get();
            if (universe == null) return;
            // The player's world is not known here, so a task goes to every live world; only a
            // world where the UUID resolves to a valid ref performs the revert.
            for (World world : universe.getWorlds().values()) {
                if (world == null || !world.isAlive()) continue;
                try {
                    world.execute(() -> {
                        Ref<EntityStore> ref = world.getEntityRef(playerUuid);
                        if (ref == null || !ref.isValid()) return;
                        revertToNaturalWeather(world.getEntityStore().getStore(), ref, transitionSeconds);
                    });
                } catch (RuntimeException ignored) {
                    // The world may no longer accept tasks.
                }
            }
        } catch (Throwable t) {
            System.out.println("[Mjolnir] Weather revert-anywhere failed: " + t.getMessage());
        }
    }

    /** Starts a fresh weather session for the player and returns its id. */
    static long newSession(@Nullable UUID playerUuid) {
        long id = SESSION_COUNTER.incrementAndGet();
        if (playerUuid != null) ACTIVE_SESSIONS.put(playerUuid, id);
        return id;
    }

    /** True while the given session is still the player's active one. */
    static boolean isSessionCurrent(@Nullable UUID playerUuid, long sessionId) {
        // Calls without a UUID are never treated as out of date.
        if (playerUuid == null) return true;
        Long current = ACTIVE_SESSIONS.get(playerUuid);
        // A removed or replaced session returns false, which is what a revert does through
        // invalidateSession.
        return current != null && current == sessionId;
    }

    /** Invalidates any in-flight weather session for the player uuid. */
    private static void invalidateSession(@Nullable UUID playerUuid) {
        if (playerUuid != null) ACTIVE_SESSIONS.remove(playerUuid);
    }

    static void applyWeatherIndex(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, int weatherIndex, float transitionSeconds) {
        try {
            // Non-positive indices are ignored, so they never become an override.
            if (!entityRef.isValid() || !isSendableWeatherIndex(weatherIndex)) return;

            WeatherTracker tracker = store.getComponent(entityRef, WeatherTracker.getComponentType());
            PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
            if (tracker == null || playerRef == null) return;

            // Record the override on the tracker, then push the index to the client.
            tracker.setOverrideWeatherIndex(weatherIndex);
            tracker.sendWeatherIndex(playerRef, weatherIndex, transitionSeconds);
        } catch (Throwable t) {
            System.out.println("[Mjolnir] Weather apply failed: " + t.getMessage());
        }
    }

    static void revertToNaturalWeather(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, float transitionSeconds) {
        try {
            if (!entityRef.isValid()) return;

            WeatherTracker tracker = store.getComponent(entityRef, WeatherTracker.getComponentType());
            PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
            if (tracker == null) return;

            // Drop the session and the watchdog deadline so stale sends are skipped.
            if (playerRef != null) {
                invalidateSession(playerRef.getUuid());
                if (playerRef.getUuid() != null) OVERRIDE_DEADLINES.remove(playerRef.getUuid());
            }

            // The override is cleared even without a PlayerRef; only the send to the client needs
            // one.
            tracker.clearOverrideWeatherIndex();
            if (playerRef == null) return;

            WeatherResource weatherResource = store.getResource(WeatherResource.getResourceType());
            if (weatherResource == null) return;

            // A positive forced index wins. Otherwise the index for the tracker's current
            // environment is used, and if that is not positive either, nothing is sent.
            int naturalWeatherIndex = weatherResource.getForcedWeatherIndex();
            if (!isSendableWeatherIndex(naturalWeatherIndex)) {
                naturalWeatherIndex = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
            }
            if (isSendableWeatherIndex(naturalWeatherIndex)) {
                tracker.sendWeatherIndex(playerRef, naturalWeatherIndex, transitionSeconds);
            }
        } catch (Throwable t) {
            System.out.println("[Mjolnir] Weather revert failed: " + t.getMessage());
        }
    }

    /**
     * Zero and negative values count as no weather and are never sent.
     */
    static boolean isSendableWeatherIndex(int weatherIndex) {
        return weatherIndex > 0;
    }

}
