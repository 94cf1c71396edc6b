/*
 * Persists two per-player float values, signature energy and ammo, in a JSON file under the config
 * folder, keyed by player UUID and mirrored in two concurrent in-memory maps. Every public call
 * first lazily loads the file once, and each save then rewrites the whole file from both maps.
 * Loading prefers the current file name and falls back to two older names, rewriting the data
 * under the current name after reading an older one. Disk reads and writes both run under IO_LOCK,
 * and once a read has failed no further writes happen.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.RayGunConfigPaths;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RayGunSignatureEnergyStore {

    /**
     * Signature energy per player, filled from disk on first use and updated by save; a null from
     * load means no value was ever stored for that UUID.
     */
    private static final Map<UUID, Float> RAYGUN_SIGNATURE_ENERGY_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> RAYGUN_AMMO_CACHE = new ConcurrentHashMap<>();
    private static final File STORE_DIRECTORY = RayGunConfigPaths.getFolder();
    private static final File STORE_FILE = new File(STORE_DIRECTORY, "raygunammosaves.json");
    private static final File LEGACY_STORE_FILE_V1 = new File(STORE_DIRECTORY, "raygunplayercache.json");
    private static final File LEGACY_STORE_FILE_V2 = new File(STORE_DIRECTORY, "raygunammosaves");
    private static final Object IO_LOCK = new Object();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so the unlocked check in ensureLoadedFromDisk sees the flag once another thread has
     * set it under the lock.
     */
    private static volatile boolean loadedFromDisk = false;
    /**
     * Set when the file exists but could not be read. The file is then never overwritten, so the
     * other players' values in it are not lost; values saved meanwhile stay in memory only.
     */
    private static volatile boolean loadFailed = false;

    private RayGunSignatureEnergyStore() {
    }

    /**
     * Each call writes the file again with every cached entry of both maps, not just this player's
     * value.
     */
    public static void save(UUID playerUuid, float value) {
        ensureLoadedFromDisk();
        RAYGUN_SIGNATURE_ENERGY_CACHE.put(playerUuid, value);
        flushToDisk();
    }

    public static Float load(UUID playerUuid) {
        ensureLoadedFromDisk();
        return RAYGUN_SIGNATURE_ENERGY_CACHE.get(playerUuid);
    }

    public static void saveAmmo(UUID playerUuid, float value) {
        ensureLoadedFromDisk();
        RAYGUN_AMMO_CACHE.put(playerUuid, value);
        flushToDisk();
    }

    public static Float loadAmmo(UUID playerUuid) {
        ensureLoadedFromDisk();
        return RAYGUN_AMMO_CACHE.get(playerUuid);
    }

    /**
     * Double-checked locking: the first check keeps the lock off the common path after loading,
     * and the second stops a thread that waited on the lock from loading again. The flag is set
     * even when the read failed, so a bad file is not retried.
     */
    private static void ensureLoadedFromDisk() {
        if (loadedFromDisk) {
            return;
        }

        synchronized (IO_LOCK) {
            if (loadedFromDisk) {
                return;
            }
            loadFromDiskInternal();
            loadedFromDisk = true;
        }
    }

    private static void loadFromDiskInternal() {
        // Only the first existing file in this order is read: current name, then the second older
        // name, then the first, so once the current file exists the older ones are ignored.
        File fileToRead = null;
        if (STORE_FILE.exists()) {
            fileToRead = STORE_FILE;
        } else if (LEGACY_STORE_FILE_V2.exists()) {
            fileToRead = LEGACY_STORE_FILE_V2;
        } else if (LEGACY_STORE_FILE_V1.exists()) {
            fileToRead = LEGACY_STORE_FILE_V1;
        }

        if (fileToRead == null) {
            return;
        }

        try (FileReader reader = new FileReader(fileToRead)) {
            // Gson returns null for an empty file, which leaves both caches empty without marking
            // the load as failed.
            PersistedStore parsed = GSON.fromJson(reader, PersistedStore.class);
            if (parsed == null) {
                return;
            }

            if (parsed.signatureEnergy != null) {
                for (Map.Entry<String, Float> entry : parsed.signatureEnergy.entrySet()) {
                    // Bad entries are dropped one at a time: null keys or values are skipped, and
                    // a key that is not a UUID string throws and is ignored, so one bad key does
                    // not lose the rest.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    try {
                        RAYGUN_SIGNATURE_ENERGY_CACHE.put(UUID.fromString(entry.getKey()), entry.getValue());
                    } catch (Exception ignored) {
                    }
                }
            }

            if (parsed.ammo != null) {
                for (Map.Entry<String, Float> entry : parsed.ammo.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    try {
                        RAYGUN_AMMO_CACHE.put(UUID.fromString(entry.getKey()), entry.getValue());
                    } catch (Exception ignored) {
                    }
                }
            }

            // Migration step: data read from an older file is written out under the current name,
            // and the older file is left in place.
            if (!fileToRead.equals(STORE_FILE) && !STORE_FILE.exists()) {
                flushToDisk();
            }
        } catch (Exception e) {
            System.out.println("[RayGun] Failed to load persisted RayGunSignatureEnergyStore:");
            e.printStackTrace();
            // Malformed JSON or a read error lands here; from then on flushToDisk returns early
            // for the rest of the process.
            loadFailed = true;
        }
    }

    /**
     * Builds a fresh snapshot of both maps and writes it under IO_LOCK, so two saves cannot
     * interleave their writes; the writer truncates the file before writing.
     */
    private static void flushToDisk() {
        synchronized (IO_LOCK) {
            if (loadFailed) {
                return;
            }
            try {
                if (!STORE_DIRECTORY.exists()) {
                    STORE_DIRECTORY.mkdirs();
                }

                PersistedStore persisted = new PersistedStore();
                for (Map.Entry<UUID, Float> entry : RAYGUN_SIGNATURE_ENERGY_CACHE.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    persisted.signatureEnergy.put(entry.getKey().toString(), entry.getValue());
                }

                for (Map.Entry<UUID, Float> entry : RAYGUN_AMMO_CACHE.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    persisted.ammo.put(entry.getKey().toString(), entry.getValue());
                }

                try (FileWriter writer = new FileWriter(STORE_FILE)) {
                    GSON.toJson(persisted, writer);
                }
            } catch (Exception e) {
                System.out.println("[RayGun] Failed to persist RayGunSignatureEnergyStore:");
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson shape of the file: two JSON objects named signatureEnergy and ammo, each mapping a UUID
     * string to a float. A field comes back null if the JSON holds it as null, which is why the
     * loader checks both.
     */
    private static final class PersistedStore {
        private Map<String, Float> signatureEnergy = new LinkedHashMap<>();
        private Map<String, Float> ammo = new LinkedHashMap<>();
    }
}
