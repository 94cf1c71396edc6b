package co.fennoro.starkymods.config;

import co.fennoro.starkymods.StarkyMjolnir;
import co.fennoro.starkymods.damage.MjolnirDamageAssetGenerator;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Applies an outside edit of mjolnirconfig.json on the next packet: the craft block, the weather
 * bonus, and the rune items with their recipe visibility, which follow the ability toggles. The
 * other toggles are read where they are used. The plugin's own writes are marked first and not
 * applied again.
 */
public class MjolnirMainConfigHotReloadService {

    private final ConfigFileWatcher watcher = new ConfigFileWatcher("Mjolnir-MainConfigHotReload");

    public void start() {
        watcher.start(ConfigManager.getMainConfigFile());
    }

    public void stop() {
        watcher.stop();
    }

    public void markInternalMainConfigWrite() {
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

        if (!ConfigManager.reloadMainConfigIfValid()) {
            ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] mjolnirconfig.json could not be read; the previous settings stay in use.");
            return;
        }

        StarkyMjolnir plugin = StarkyMjolnir.getInstance();
        plugin.syncOriginalBlockedFromConfig();
        plugin.syncWeatherBonusFromConfig();
        MjolnirDamageAssetGenerator.reloadRunes();
        System.out.println("[Mjolnir] Reloaded mjolnirconfig.json after an outside edit.");
        ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] Reloaded mjolnirconfig.json.");
    }
}
