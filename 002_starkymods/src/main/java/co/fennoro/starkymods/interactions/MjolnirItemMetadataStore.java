/*
 * Keeps one saved item record per player UUID in a process-wide map backed by a JSON file in the
 * craft config's folder. The first save or load reads the file under LOCK, using the name from
 * resolveLegacyCacheFile only when the current file is absent. Every save then updates the map and
 * rewrites the whole file under the same lock. A record holds optional raw metadata and an
 * optional non-negative durability, and a record with neither is never kept. The file has the
 * shape {"Entries": {"<uuid>": {"Metadata": "...", "Durability": n}}}, and a bare string value is
 * read as metadata with no durability.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MjolnirItemMetadataStore {

    /**
     * load reads this without LOCK and relies on ConcurrentHashMap for visibility; writes happen
     * under LOCK.
     */
    private static final Map<UUID, SavedItemData> CACHE = new ConcurrentHashMap<>();
    private static final Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();
    /**
     * Set after loadFromDisk returns even when it failed, so a failed read is not retried in this
     * process.
     */
    private static final AtomicBoolean LOADED = new AtomicBoolean(false);
    /**
     * Set when the file exists but could not be read. The file is then never overwritten, so the
     * other players' entries in it are not lost; entries saved meanwhile stay in memory only.
     */
    private static final AtomicBoolean LOAD_FAILED = new AtomicBoolean(false);
    /**
     * Serializes the first load with every save-and-flush, so two saves cannot interleave writes
     * to the file.
     */
    private static final Object LOCK = new Object();

    private MjolnirItemMetadataStore() {}

    /**
     * A null UUID is ignored. Durability is clamped at zero, so -3.5 is stored as 0.0. The whole
     * file is rewritten on every call, unless it could not be read.
     */
    public static void save(UUID playerUuid, String rawMetadata, double durability) {
        if (playerUuid == null) {
            return;
        }
        // Loading must come first: a flush from a still-empty map would rewrite the file and drop
        // every other player's entry.
        ensureLoaded();

        synchronized (LOCK) {
            String normalizedMetadata = normalizeMetadata(rawMetadata);
            SavedItemData data = new SavedItemData(normalizedMetadata, Math.max(0.0D, durability));
            if (data.isEmpty()) {
                CACHE.remove(playerUuid);
            } else {
                CACHE.put(playerUuid, data);
            }
            flushToDisk();
        }
    }

    /**
     * A null UUID gives null, the same as no record; records are immutable, so callers cannot
     * change the cache through the returned object.
     */
    public static SavedItemData load(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        ensureLoaded();
        return CACHE.get(playerUuid);
    }

    /**
     * Null and blank collapse to null, so "   " is stored as no metadata.
     */
    private static String normalizeMetadata(String rawMetadata) {
        return (rawMetadata == null || rawMetadata.isBlank()) ? null : rawMetadata;
    }

    /**
     * Double-checked: after the first load the fast path returns without taking LOCK, and the
     * second check stops two racing threads from both reading the file.
     */
    private static void ensureLoaded() {
        if (LOADED.get()) {
            return;
        }

        synchronized (LOCK) {
            if (LOADED.get()) {
                return;
            }

            loadFromDisk();
            LOADED.set(true);
        }
    }

    private static void loadFromDisk() {
        try {
            Path source = resolveCacheFile();
            // flushToDisk always writes the current name, so after the first successful save the
            // other file is no longer read.
            if (!Files.exists(source)) {
                source = resolveLegacyCacheFile();
            }
            if (!Files.exists(source)) {
                // With neither file present the cache stays empty and this counts as loaded, not
                // failed.
                System.out.println("[Mjolnir][Metadata] Cache file not found yet: " + resolveCacheFile().toAbsolutePath());
                return;
            }

            try (Reader reader = Files.newBufferedReader(source)) {
                // A root that is not a JSON object, such as an empty file, throws here and reaches
                // the outer catch, which marks the load failed.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root == null) {
                    return;
                }

                // A missing Entries object leaves the cache empty without marking failure.
                JsonObject entries = root.getAsJsonObject("Entries");
                if (entries == null) {
                    return;
                }

                // Each entry has its own try, so a bad UUID key or a wrong-typed value skips only
                // that entry.
                for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                    try {
                        UUID uuid = UUID.fromString(entry.getKey());
                        if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                            continue;
                        }

                        JsonElement value = entry.getValue();
                        // Bare string value: read as metadata with no durability.
                        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                            String rawMetadata = normalizeMetadata(value.getAsString());
                            SavedItemData data = new SavedItemData(rawMetadata, null);
                            if (!data.isEmpty()) {
                                CACHE.put(uuid, data);
                            }
                            continue;
                        }

                        if (!value.isJsonObject()) {
                            continue;
                        }

                        JsonObject valueObj = value.getAsJsonObject();
                        String rawMetadata = null;
                        if (valueObj.has("Metadata") && !valueObj.get("Metadata").isJsonNull()) {
                            rawMetadata = normalizeMetadata(valueObj.get("Metadata").getAsString());
                        }
                        Double durability = null;
                        if (valueObj.has("Durability") && !valueObj.get("Durability").isJsonNull()) {
                            // Negative values are clamped on read, so a stored -2 loads as 0.0.
                            durability = Math.max(0.0D, valueObj.get("Durability").getAsDouble());
                        }

                        SavedItemData data = new SavedItemData(rawMetadata, durability);
                        if (!data.isEmpty()) {
                            CACHE.put(uuid, data);
                        }
                    } catch (Exception ignored) {}
                }
            }
            System.out.println("[Mjolnir][Metadata] Loaded metadata entries: " + CACHE.size() + " from " + source.toAbsolutePath());
        } catch (Exception e) {
            System.out.println("[Mjolnir] Failed to load metadata cache file: " + resolveCacheFile().toAbsolutePath());
            e.printStackTrace();
            LOAD_FAILED.set(true);
        }
    }

    /**
     * Rebuilds the whole file from CACHE. Entries with neither metadata nor durability are left
     * out. On failure the error is logged and the in-memory cache is unchanged. Nothing is written
     * after a failed read.
     */
    private static void flushToDisk() {
        if (LOAD_FAILED.get()) {
            return;
        }
        try {
            Path cacheFile = resolveCacheFile();
            // Creates the folder on the first write when it does not exist yet.
            Path parent = cacheFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            JsonObject root = new JsonObject();
            JsonObject entries = new JsonObject();

            for (Map.Entry<UUID, SavedItemData> entry : CACHE.entrySet()) {
                SavedItemData data = entry.getValue();
                if (data == null || data.isEmpty()) {
                    continue;
                }

                JsonObject valueObj = new JsonObject();
                if (data.rawMetadata != null && !data.rawMetadata.isBlank()) {
                    valueObj.addProperty("Metadata", data.rawMetadata);
                }
                if (data.durability != null) {
                    valueObj.addProperty("Durability", data.durability);
                }
                if (valueObj.size() == 0) {
                    continue;
                }

                entries.add(entry.getKey().toString(), valueObj);
            }

            root.add("Entries", entries);

            // TRUNCATE_EXISTING keeps a shorter JSON from leaving bytes of the previous content
            // after it.
            try (Writer writer = Files.newBufferedWriter(
                cacheFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )) {
                GSON.toJson(root, writer);
            }
            System.out.println("[Mjolnir][Metadata] Saved metadata entries: " + CACHE.size() + " to " + cacheFile.toAbsolutePath());
        } catch (Exception e) {
            System.out.println("[Mjolnir] Failed to save metadata cache file: " + resolveCacheFile().toAbsolutePath());
            e.printStackTrace();
        }
    }

    /**
     * Uses the folder holding the craft config file; when that file, its path or its parent is
     * missing, or any call throws, falls back to ConfigManager's config folder.
     */
    private static Path resolveCacheFile() {
        try {
            if (ConfigManager.getCraftConfigFile() != null
                && ConfigManager.getCraftConfigFile().toPath() != null
                && ConfigManager.getCraftConfigFile().toPath().getParent() != null) {
                return ConfigManager.getCraftConfigFile().toPath().getParent().resolve("mjolnirmetadatasaves.json");
            }
        } catch (Exception ignored) {}
        return ConfigManager.getConfigFolder().toPath().resolve("mjolnirmetadatasaves.json");
    }

    /**
     * Same folder resolution as resolveCacheFile, with the other file name.
     */
    private static Path resolveLegacyCacheFile() {
        try {
            if (ConfigManager.getCraftConfigFile() != null
                && ConfigManager.getCraftConfigFile().toPath() != null
                && ConfigManager.getCraftConfigFile().toPath().getParent() != null) {
                return ConfigManager.getCraftConfigFile().toPath().getParent().resolve("mjolnir_item_metadata_cache.json");
            }
        } catch (Exception ignored) {}
        return ConfigManager.getConfigFolder().toPath().resolve("mjolnir_item_metadata_cache.json");
    }

    /**
     * Immutable record; the constructor normalizes every input, so (" ", -1.0) becomes (null,
     * 0.0), which is not empty because durability is present.
     */
    public static final class SavedItemData {

        private final String rawMetadata;
        private final Double durability;

        public SavedItemData(String rawMetadata, Double durability) {
            this.rawMetadata = MjolnirItemMetadataStore.normalizeMetadata(rawMetadata);
            this.durability = (durability == null) ? null : Double.valueOf(Math.max(0.0D, durability.doubleValue()));
        }

        public String getRawMetadata() {
            return this.rawMetadata;
        }

        public Double getDurability() {
            return this.durability;
        }

        /**
         * Durability 0.0 still counts as present; only null durability together with null or blank
         * metadata is empty.
         */
        public boolean isEmpty() {
            return ((this.rawMetadata == null || this.rawMetadata.isBlank()) && this.durability == null);
        }
    }
}
