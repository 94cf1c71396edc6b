package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player cache of the signature energy across item swaps; only active while keeping
 * signature energy on swap is enabled in the config.
 */
public final class MjolnirSignatureEnergyStore {

    /**
     * Entries are only overwritten by save; this class never removes them.
     */
    private static final Map<UUID, Float> CACHE = new ConcurrentHashMap<>();

    private MjolnirSignatureEnergyStore() {
    }

    /**
     * Ignored while the option is off; entries saved earlier stay in the cache.
     */
    public static void save(UUID playerUuid, float value) {
        if (!ConfigManager.isSignatureEnergyKeepOnSwapEnabled() || playerUuid == null) {
            return;
        }

        CACHE.put(playerUuid, value);
    }

    /**
     * Null means the option is off, the UUID is null, or nothing was saved; callers must treat it
     * as no cached value.
     */
    public static Float load(UUID playerUuid) {
        if (!ConfigManager.isSignatureEnergyKeepOnSwapEnabled() || playerUuid == null) {
            return null;
        }

        return CACHE.get(playerUuid);
    }
}
