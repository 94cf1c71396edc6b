package co.fennoro.starkymods.config;

import co.fennoro.starkymods.StarkyRayGun;
import co.fennoro.starkymods.damage.RayGunDamageAssetGenerator;
import co.fennoro.starkymods.recipe.RayGunAmmoRecipeOverrideManager;
import co.fennoro.starkymods.recipe.RayGunRecipeOverrideManager;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Applies an outside edit of rayguncraft.json on the next packet: the block states, both recipe
 * overrides and, since durability and max ammo reach the game through the generated assets, the
 * damage assets. The plugin's own writes are marked first and not applied again.
 */
public class RayGunCraftHotReloadService {

    private final ConfigFileWatcher watcher = new ConfigFileWatcher("RayGun-CraftHotReload");

    public void start() {
        watcher.start(RayGunConfigPaths.getCraftConfigFile());
    }

    public void stop() {
        watcher.stop();
    }

    public void markInternalCraftConfigWrite() {
        watcher.markInternalWrite();
    }

    /**
     * Only ops are told about the reload.
     */
    public void pollAndApplyIfPending(PlayerRef player, boolean isOp) {
        if (!watcher.takeChange()) {
            return;
        }

        if (!RayGunConfigManager.reloadIfValid()) {
            ConfigFileWatcher.tellOp(player, isOp, "[RayGun] rayguncraft.json could not be read; the previous craft settings stay in use.");
            return;
        }

        StarkyRayGun.getInstance().syncOriginalBlockedFromConfig();
        RayGunRecipeOverrideManager.applyConfiguredRecipe();
        RayGunAmmoRecipeOverrideManager.applyConfiguredRecipe();
        if (RayGunDamageAssetGenerator.generateAndReload()) {
            RayGunDurabilityLiveUpdater.applyEverywhereLoaded(RayGunConfigManager.getConfig().weaponMaxDurability);
        }
        System.out.println("[RayGun] Reloaded rayguncraft.json after an outside edit.");
        ConfigFileWatcher.tellOp(player, isOp, "[RayGun] Reloaded rayguncraft.json.");
    }
}
