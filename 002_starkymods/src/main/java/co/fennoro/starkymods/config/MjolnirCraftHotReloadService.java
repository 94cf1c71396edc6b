package co.fennoro.starkymods.config;

import co.fennoro.starkymods.damage.MjolnirDamageAssetGenerator;
import co.fennoro.starkymods.recipe.MjolnirRecipeOverrideManager;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Objects;

/**
 * Applies an outside edit of mjolnircraft.json on the next packet: the Mjolnir recipe override
 * and, when the weapon durability changed (it reaches the game through the generated assets), the
 * damage assets. The plugin's own writes are marked first and not applied again.
 */
public class MjolnirCraftHotReloadService {

    private final ConfigFileWatcher watcher = new ConfigFileWatcher("Mjolnir-CraftHotReload");

    public void start() {
        watcher.start(ConfigManager.getCraftConfigFile());
    }

    public void stop() {
        watcher.stop();
    }

    public void markInternalCraftConfigWrite() {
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

        Integer durabilityBefore = maxDurabilityOf(ConfigManager.getConfig());
        if (!ConfigManager.reloadCraftIfValid()) {
            ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] mjolnircraft.json could not be read; the previous craft settings stay in use.");
            return;
        }

        MjolnirRecipeOverrideManager.applyConfiguredRecipe();
        if (!Objects.equals(durabilityBefore, maxDurabilityOf(ConfigManager.getConfig()))) {
            MjolnirDamageAssetGenerator.generateAndReload();
        }
        System.out.println("[Mjolnir] Reloaded mjolnircraft.json after an outside edit.");
        ConfigFileWatcher.tellOp(player, isOp, "[Mjolnir] Reloaded mjolnircraft.json.");
    }

    private static Integer maxDurabilityOf(MjolnirCraft craft) {
        return craft != null ? craft.weaponMaxDurability : null;
    }
}
