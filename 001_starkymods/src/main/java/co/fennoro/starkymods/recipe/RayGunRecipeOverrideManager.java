package co.fennoro.starkymods.recipe;

import co.fennoro.starkymods.config.RayGunConfigManager;
import co.fennoro.starkymods.config.RayGunCraftConfig;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

/**
 * Replaces the configured weapon recipe with one built from config whenever that recipe is
 * loaded or reloaded. The ammo recipe has its own manager.
 */
public class RayGunRecipeOverrideManager {

    private static final ConfiguredRecipeOverride OVERRIDE =
            new ConfiguredRecipeOverride("[RayGun] ", "StarkyRayGun:Override", RayGunConfigManager::getWeaponRecipeId);

    public static void register(JavaPlugin plugin) {
        OVERRIDE.register(plugin, RayGunRecipeOverrideManager::applyConfiguredRecipe);
    }

    /**
     * Returns false, doing nothing, while another apply runs, without a config, or before the
     * base recipe is loaded.
     */
    public static boolean applyConfiguredRecipe() {
        RayGunCraftConfig config = RayGunConfigManager.getConfig();
        if (config == null || config.weaponRecipe == null) {
            return false;
        }
        return OVERRIDE.apply(original -> buildFromConfig(original, config.weaponRecipe));
    }

    /**
     * One RayGun out, at one Crafting bench.
     */
    private static CraftingRecipe buildFromConfig(CraftingRecipe original, RayGunCraftConfig.WeaponRecipeConfig weaponRecipe) {
        MaterialQuantity[] inputs = new MaterialQuantity[weaponRecipe.Input.size()];
        for (int i = 0; i < weaponRecipe.Input.size(); i++) {
            RayGunCraftConfig.IngredientEntry entry = weaponRecipe.Input.get(i);
            inputs[i] = new MaterialQuantity(entry.ItemId, null, null, entry.Quantity, null);
        }

        return ConfiguredRecipeOverride.build(original, inputs, "Weapon_RayGun_Starky",
                weaponRecipe.Bench.Id, weaponRecipe.Bench.RequiredTierLevel, weaponRecipe.Bench.Categories,
                weaponRecipe.TimeSeconds, weaponRecipe.RequiredMemoriesLevel);
    }
}
