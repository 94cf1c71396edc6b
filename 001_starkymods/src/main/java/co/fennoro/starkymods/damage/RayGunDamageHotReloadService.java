/*
 * Watches raygundamages.json on its own thread; pollAndApplyIfPending, called from packet
 * handling, takes the pending flag, reloads the file, regenerates the damage assets and then
 * pushes the craft config's max durability to existing stacks. No internal-write mark is offered
 * here, so every content change counts as an outside edit.
 */
package co.fennoro.starkymods.damage;

import co.fennoro.starkymods.config.ConfigFileWatcher;
import co.fennoro.starkymods.config.RayGunConfigManager;
import co.fennoro.starkymods.config.RayGunConfigPaths;
import co.fennoro.starkymods.config.RayGunDamageConfigManager;
import co.fennoro.starkymods.config.RayGunDurabilityLiveUpdater;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Applies an outside edit of raygundamages.json on the next packet by regenerating and reloading
 * the damage assets.
 */
public class RayGunDamageHotReloadService {

    private final ConfigFileWatcher watcher = new ConfigFileWatcher("RayGun-DamageHotReload");

    public void start() {
        watcher.start(RayGunConfigPaths.getDamageConfigFile());
    }

    public void stop() {
        watcher.stop();
    }

    /**
     * Only ops are told about the reload.
     */
    public void pollAndApplyIfPending(PlayerRef player, boolean isOp) {
        if (!watcher.takeChange()) {
            return;
        }

        // A failed parse keeps the old damages and skips asset generation.
        if (!RayGunDamageConfigManager.reloadIfValid()) {
            ConfigFileWatcher.tellOp(player, isOp, "[RayGun] raygundamages.json could not be read; the previous damages stay in use.");
            return;
        }

        if (RayGunDamageAssetGenerator.generateAndReload()) {
            // Null when the craft config is not loaded, so the updater falls back to the item
            // asset's durability.
            RayGunDurabilityLiveUpdater.applyEverywhereLoaded(
                    RayGunConfigManager.getConfig() != null ? RayGunConfigManager.getConfig().weaponMaxDurability : null);
        }
        System.out.println("[RayGun] Reloaded raygundamages.json after an outside edit.");
        ConfigFileWatcher.tellOp(player, isOp, "[RayGun] Reloaded raygundamages.json.");
    }
}
