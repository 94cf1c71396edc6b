package co.fennoro.starkymods.listeners;

import co.fennoro.starkymods.StarkyMjolnir;
import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells an op who joins when a newer Mjolnir version is out, once per session, while the
 * "Updates Check Message" setting is on. The update source is the one the RayGun check reads: the
 * URL in the "starkymods.updateUrl" setting, a JSON object of plugin name to latest version.
 */
public final class MjolnirUpdateCheckListener {

    private static final String PLUGIN_NAME = "StarkyMjolnir";
    private static final Set<UUID> NOTIFIED = ConcurrentHashMap.newKeySet();

    private MjolnirUpdateCheckListener() {
    }

    /**
     * The check runs off the server thread; the message is sent when the answer comes.
     */
    public static void onPlayerReady(PlayerReadyEvent event) {
        if (!ConfigManager.isUpdatesCheckMessageEnabled()) {
            return;
        }
        Ref<EntityStore> ref = event.getPlayerRef();
        PlayerRef playerRef = ref == null || !ref.isValid() ? null : ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !isOp(playerRef.getUuid()) || !NOTIFIED.add(playerRef.getUuid())) {
            return;
        }

        String currentVersion = StarkyMjolnir.getInstance().getManifest().version();
        CompletableFuture.supplyAsync(() -> RayGunUpdateCheckListener.fetchLatestVersion(PLUGIN_NAME)).thenAccept(latestVersion -> {
            if (latestVersion != null && RayGunUpdateCheckListener.isNewer(latestVersion, currentVersion) && playerRef.isValid()) {
                playerRef.sendMessage(Message.raw("[Mjolnir] A new version is available: " + latestVersion
                        + " (this server runs " + currentVersion + ")."));
            }
        });
    }

    public static void onPlayerDisconnect(PlayerDisconnectEvent event) {
        if (event != null && event.getPlayerRef() != null) {
            NOTIFIED.remove(event.getPlayerRef().getUuid());
        }
    }

    private static boolean isOp(UUID uuid) {
        PermissionsModule permissionsModule = PermissionsModule.get();
        return uuid != null && permissionsModule != null
                && (permissionsModule.hasPermission(uuid, "*")
                || permissionsModule.hasPermission(uuid, "OP")
                || permissionsModule.hasPermission(uuid, "op"));
    }
}
