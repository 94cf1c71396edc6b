/*
 * Checks, when an op joins, whether the version map at a URL from a JVM system property lists a
 * newer StarkyRayGun. onPlayerReady gates on op status and the shared NOTIFIED set, fetches on
 * another thread, compares with isNewer against the manifest version, and messages the player;
 * onPlayerDisconnect removes the UUID so the next session checks again.
 */
package co.fennoro.starkymods.listeners;

import co.fennoro.starkymods.StarkyRayGun;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells an op who joins when a newer RayGun version is out, once per session. The update source
 * is the URL in the "starkymods.updateUrl" setting: a JSON object of plugin name to latest
 * version. Without the setting nothing is checked.
 */
public final class RayGunUpdateCheckListener {

    private static final String PLUGIN_NAME = "StarkyRayGun";
    /**
     * UUIDs already checked this session; add returns false for one already present, which is the
     * once-per-session gate.
     */
    private static final Set<UUID> NOTIFIED = ConcurrentHashMap.newKeySet();

    private RayGunUpdateCheckListener() {
    }

    /**
     * The check runs off the server thread; the message is sent when the answer comes.
     */
    public static void onPlayerReady(PlayerReadyEvent event) {
        Ref<EntityStore> ref = event.getPlayerRef();
        PlayerRef playerRef = ref == null || !ref.isValid() ? null : ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        // add comes last, so non-ops never enter the set; the UUID is recorded before the fetch,
        // so a failed fetch waits for the next session.
        if (playerRef == null || !isOp(playerRef.getUuid()) || !NOTIFIED.add(playerRef.getUuid())) {
            return;
        }

        String currentVersion = StarkyRayGun.getInstance().getManifest().version();
        // Without an executor supplyAsync uses the common pool; the player is re-checked because
        // the answer may arrive after they left.
        CompletableFuture.supplyAsync(() -> fetchLatestVersion(PLUGIN_NAME)).thenAccept(latestVersion -> {
            if (latestVersion != null && isNewer(latestVersion, currentVersion) && playerRef.isValid()) {
                playerRef.sendMessage(Message.raw("[RayGun] A new version is available: " + latestVersion
                        + " (this server runs " + currentVersion + ")."));
            }
        });
    }

    public static void onPlayerDisconnect(PlayerDisconnectEvent event) {
        if (event != null && event.getPlayerRef() != null) {
            NOTIFIED.remove(event.getPlayerRef().getUuid());
        }
    }

    /**
     * Null when no source is set or it cannot be read.
     */
    static String fetchLatestVersion(String pluginName) {
        // Read as a JVM system property, set with -Dstarkymods.updateUrl.
        String source = System.getProperty("starkymods.updateUrl");
        if (source == null || source.isBlank()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new URL(source).openStream())) {
            JsonObject versions = JsonParser.parseReader(reader).getAsJsonObject();
            return versions.has(pluginName) ? versions.get(pluginName).getAsString() : null;
        } catch (Exception e) {
            System.out.println("[StarkyMods] Update check failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0.
     */
    static boolean isNewer(String candidate, String current) {
        String[] a = candidate.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        // Worked case: 1.10 against 1.9 compares 1 with 1, then 10 with 9, so it is newer; 1.2
        // against 1.2.0 pads the missing part with 0 and is equal, so not newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            // Non-digits are stripped before parsing, so 3-beta reads as 3 and a part with no
            // digits reads as 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isOp(UUID uuid) {
        PermissionsModule permissionsModule = PermissionsModule.get();
        // Any of the three permissions counts; a null UUID or no permissions module gives false.
        return uuid != null && permissionsModule != null
                && (permissionsModule.hasPermission(uuid, "*")
                || permissionsModule.hasPermission(uuid, "OP")
                || permissionsModule.hasPermission(uuid, "op"));
    }
}
