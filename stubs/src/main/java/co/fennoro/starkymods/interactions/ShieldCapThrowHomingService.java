package co.fennoro.starkymods.interactions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ShieldCap plugin's throw return service, which Mjolnir reaches by reflection
 * when that plugin is loaded. A marked throw kick opens the player's return kick window for one
 * second of real time; after that the window is closed again.
 */
public final class ShieldCapThrowHomingService {
    private static final long RETURN_KICK_WINDOW_MS = 1000L;
    private static final Map<UUID, Long> KICKED_AT_MS = new ConcurrentHashMap<>();

    private ShieldCapThrowHomingService() {
    }

    public static void markRecentThrowKick(UUID playerUuid) {
        KICKED_AT_MS.put(playerUuid, System.currentTimeMillis());
    }

    public static boolean isReturnKickWindowActive(UUID playerUuid) {
        Long kickedAtMs = KICKED_AT_MS.get(playerUuid);
        return kickedAtMs != null && System.currentTimeMillis() - kickedAtMs < RETURN_KICK_WINDOW_MS;
    }
}
