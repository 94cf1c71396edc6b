package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player cache of the signature energy across item swaps; only active while keeping
 * signature energy on swap is enabled in the config. Each save is written to
 * mjolnirsignatureenergysaves.json beside the config files, which the first load reads back, so
 * the values outlast a restart.
 */
public final class MjolnirSignatureEnergyStore {

    /**
     * Filled from the save file on first use and overwritten by save; this class never removes
     * entries.
     */
    private static final Map<UUID, Float> CACHE = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();
    private static volatile boolean loadedFromDisk;

    private MjolnirSignatureEnergyStore() {
    }

    /**
     * Ignored while the option is off; entries saved earlier stay in the cache.
     */
    public static void save(UUID playerUuid, float value) {
        if (!ConfigManager.isSignatureEnergyKeepOnSwapEnabled() || playerUuid == null) {
            return;
        }

        ensureLoadedFromDisk();
        // The put and the write share one lock, so saves from the packet thread and from an
        // interaction cannot interleave in the file.
        synchronized (MjolnirSignatureEnergyStore.class) {
            CACHE.put(playerUuid, value);
            Path file = resolveSaveFile();
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(CACHE));
            } catch (IOException e) {
                System.out.println("[Mjolnir] Failed to write signature energy saves: " + e.getMessage());
            }
        }
    }

    /**
     * Null means the option is off, the UUID is null, or nothing was saved; callers must treat it
     * as no cached value.
     */
    public static Float load(UUID playerUuid) {
        if (!ConfigManager.isSignatureEnergyKeepOnSwapEnabled() || playerUuid == null) {
            return null;
        }

        ensureLoadedFromDisk();
        return CACHE.get(playerUuid);
    }

    /**
     * Reads the save file once; a missing or unreadable file leaves the cache as it is.
     */
    private static synchronized void ensureLoadedFromDisk() {
        if (loadedFromDisk) {
            return;
        }
        loadedFromDisk = true;
        Path file = resolveSaveFile();
        if (!Files.exists(file)) {
            return;
        }
        try {
            Map<UUID, Float> saved = GSON.fromJson(Files.readString(file), new TypeToken<Map<UUID, Float>>() { }.getType());
            if (saved != null) {
                saved.forEach(CACHE::putIfAbsent);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[Mjolnir] Failed to read signature energy saves: " + e.getMessage());
        }
    }

    private static Path resolveSaveFile() {
        return ConfigManager.getCraftConfigFile().getParentFile().toPath().resolve("mjolnirsignatureenergysaves.json");
    }
}
