package co.fennoro.starkymods.config;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Applies an outside edit of the controls file on the next packet. The bindings are read on every
 * interaction, so reloading them is all it takes. The plugin's own writes are marked first and not
 * applied again.
 */
public class MjolnirControlsHotReloadService {

    private final ConfigFileWatcher watcher = new ConfigFileWatcher("Mjolnir-ControlsHotReload");

    public void start() {
        watcher.start(ConfigManager.getControlsConfigFile());
    }

    public void stop() {
        watcher.stop();
    }

    public void markInternalControlsConfigWrite() {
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

        String fileName = ConfigManager.getControlsConfigFile().getName();
        if (!ConfigManager.reloadControlsIfValid()) {
            ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] " + fileName + " could not be read; the previous controls stay in use.");
            return;
        }

        System.out.println("[Mjolnir] Reloaded " + fileName + " after an outside edit.");
        ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] Reloaded " + fileName + ".");
    }
}
