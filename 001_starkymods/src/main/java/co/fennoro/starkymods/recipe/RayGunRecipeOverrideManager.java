package co.fennoro.starkymods.recipe;

import co.fennoro.starkymods.config.RayGunConfigManager;
import co.fennoro.starkymods.config.RayGunCraftConfig;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replaces the configured weapon recipe with one built from config whenever that recipe is
 * loaded or reloaded. The ammo recipe has its own manager.
 */
public class RayGunRecipeOverrideManager {

    private static final AtomicBoolean APPLYING_OVERRIDE = new AtomicBoolean(false);

    public static void register(JavaPlugin plugin) {
        plugin.getEventRegistry().register(
                LoadedAssetsEvent.class,
                CraftingRecipe.class,
                RayGunRecipeOverrideManager::onRecipeLoad
        );
    }

    private static void onRecipeLoad(
            LoadedAssetsEvent<String, CraftingRecipe, DefaultAssetMap<String, CraftingRecipe>> event) {
        // The nested event raised by applyConfiguredRecipe's own load is ignored.
        if (APPLYING_OVERRIDE.get()) {
            return;
        }

        String recipeId = RayGunConfigManager.getWeaponRecipeId();
        for (Map.Entry<String, CraftingRecipe> entry : event.getLoadedAssets().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(recipeId)) {
                applyConfiguredRecipe();
                break;
            }
        }
    }

    /**
     * Returns false, doing nothing, while another apply runs, without a config, or before the
     * base recipe is loaded.
     */
    public static boolean applyConfiguredRecipe() {
        if (!APPLYING_OVERRIDE.compareAndSet(false, true)) {
            return false;
        }

        try {
            RayGunCraftConfig config = RayGunConfigManager.getConfig();
            String recipeId = RayGunConfigManager.getWeaponRecipeId();
            if (config == null || config.weaponRecipe == null) {
                return false;
            }

            // The base recipe's secondary outputs and knowledge flag carry over.
            CraftingRecipe original = CraftingRecipe.getAssetMap().getAsset(recipeId);
            if (original == null) {
                System.out.println("[RayGun] Could not apply recipe override: recipe not found -> " + recipeId);
                return false;
            }

            CraftingRecipe modified = buildFromConfig(original, config.weaponRecipe);
            setRecipeId(modified, recipeId);
            CraftingRecipe.getAssetStore().loadAssets("StarkyRayGun:Override", List.of(modified));
            System.out.println("[RayGun] Recipe override applied for " + recipeId);
            return true;
        } catch (Exception e) {
            System.out.println("[RayGun] Failed to apply recipe override:");
            e.printStackTrace();
            return false;
        } finally {
            APPLYING_OVERRIDE.set(false);
        }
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

        BenchRequirement bench = new BenchRequirement();
        bench.type = BenchType.Crafting;
        bench.id = weaponRecipe.Bench.Id;
        bench.requiredTierLevel = weaponRecipe.Bench.RequiredTierLevel;
        bench.categories = weaponRecipe.Bench.Categories.toArray(new String[0]);

        return new CraftingRecipe(
                inputs,
                new MaterialQuantity("Weapon_RayGun_Starky", null, null, 1, null),
                original.getOutputs(),
                1,
                new BenchRequirement[]{ bench },
                weaponRecipe.TimeSeconds,
                original.isKnowledgeRequired(),
                weaponRecipe.RequiredMemoriesLevel
        );
    }

    private static void setRecipeId(CraftingRecipe recipe, String id) throws Exception {
        Field field = CraftingRecipe.class.getDeclaredField("id");
        field.setAccessible(true);
        field.set(recipe, id);
    }
}
