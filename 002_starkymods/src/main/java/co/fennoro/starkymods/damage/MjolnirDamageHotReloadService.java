package co.fennoro.starkymods.damage;

import co.fennoro.starkymods.config.ConfigFileWatcher;
import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Applies an outside edit of mjolnirdamages.json on the next packet by regenerating and reloading
 * the damage assets. The compatibility profile is not applied again, so the edit is kept. The
 * plugin's own writes are marked first and not applied again.
 */
public class MjolnirDamageHotReloadService {

    private final ConfigFileWatcher watcher = new ConfigFileWatcher("Mjolnir-DamageHotReload");

    public void start() {
        watcher.start(ConfigManager.getDamageConfigFile());
    }

    public void stop() {
        watcher.stop();
    }

    public void markInternalDamageConfigWrite() {
        watcher.markInternalWrite();
    }

    /**
     * A field read, cheap enough for every packet.
     */
    public boolean isReloadPending() {
        return watcher.isChangePending();
    }

    /**
     * Any player's packet applies the edit; only ops are told about it.
     */
    public void pollAndApplyIfPending(PlayerRef player, boolean isOp) {
        if (!watcher.takeChange()) {
            return;
        }

        if (!ConfigManager.reloadDamagesIfValid()) {
            ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] mjolnirdamages.json could not be read; the previous damages stay in use.");
            return;
        }

        MjolnirDamageAssetGenerator.generateAndReload();
        System.out.println("[Mjolnir] Reloaded mjolnirdamages.json after an outside edit.");
        ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] Reloaded mjolnirdamages.json.");
    }
}
