/*
 * Debounces per player and variant using a static concurrent map of the last accepted time in
 * milliseconds.
 */
package co.fennoro.starkymods.interactions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MjolnirDownstrikeForceGuardService {
    private static final long FORCE_WINDOW_MS = 300L;
    private static final Map<String, Long> LAST_FORCE_BY_KEY = new ConcurrentHashMap<>();

    private MjolnirDownstrikeForceGuardService() {
    }

    static boolean tryConsume(UUID playerUuid, String variantKey) {
        if (playerUuid == null || variantKey == null || variantKey.isBlank()) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Keys look like "downstrike:<uuid>".
        String key = variantKey + ":" + playerUuid;
        Long last = LAST_FORCE_BY_KEY.get(key);
        // Rejected calls leave the stored time unchanged. Accepted at 1000, a call at 1299 is
        // refused and one at 1300 passes.
        if (last != null && now - last < FORCE_WINDOW_MS) {
            return false;
        }

        LAST_FORCE_BY_KEY.put(key, now);
        return true;
    }
}
