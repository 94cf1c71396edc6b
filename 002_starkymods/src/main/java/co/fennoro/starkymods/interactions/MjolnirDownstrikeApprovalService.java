/*
 * Holds per-player Downstrike approval deadlines in a static concurrent map shared by the arm,
 * clear and condition interactions. Expired entries are dropped lazily when they are checked.
 */
package co.fennoro.starkymods.interactions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MjolnirDownstrikeApprovalService {
    /**
     * An approval stays valid for 5000 ms after arm.
     */
    private static final long APPROVAL_TTL_MS = 5_000L;
    private static final Map<UUID, Long> APPROVED_UNTIL_MS = new ConcurrentHashMap<>();

    private MjolnirDownstrikeApprovalService() {
    }

    static void arm(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        APPROVED_UNTIL_MS.put(playerUuid, System.currentTimeMillis() + APPROVAL_TTL_MS);
    }

    static void clear(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        APPROVED_UNTIL_MS.remove(playerUuid);
    }

    static boolean isArmed(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }

        Long approvedUntilMs = APPROVED_UNTIL_MS.get(playerUuid);
        if (approvedUntilMs == null) {
            return false;
        }

        // The comparison is strict. Armed at t=1000, the deadline is 6000; a check at 6000 passes
        // and one at 6001 fails. The two-argument remove deletes only the value just read, so a
        // re-arm that lands in between is kept.
        if (System.currentTimeMillis() > approvedUntilMs) {
            APPROVED_UNTIL_MS.remove(playerUuid, approvedUntilMs);
            return false;
        }

        return true;
    }

    static boolean consume(UUID playerUuid) {
        if (!isArmed(playerUuid)) {
            return false;
        }

        // Removed unconditionally once isArmed has passed, so each arm allows one consume.
        APPROVED_UNTIL_MS.remove(playerUuid);
        return true;
    }
}
