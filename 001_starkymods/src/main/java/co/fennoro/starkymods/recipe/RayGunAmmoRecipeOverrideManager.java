/*
 * Replaces the configured ammo crafting recipe with one built from plugin config: inputs, output
 * quantity, bench requirement, craft time and memories level. A listener on crafting-recipe asset
 * loads reapplies the override whenever the configured ammo recipe id is among the loaded assets,
 * loading a rebuilt recipe under the same id. An AtomicBoolean makes a load event that arrives
 * while an override is being applied a no-op, and keeps two applications from running at once.
 * applyConfiguredRecipe can also be called directly and reports whether the override was loaded.
 */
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

public class RayGunAmmoRecipeOverrideManager {

    /**
     * True only while applyConfiguredRecipe is running; the load listener checks it to skip events
     * raised during that window.
     */
    private static final AtomicBoolean APPLYING_OVERRIDE = new AtomicBoolean(false);

    public static void register(JavaPlugin plugin) {
        plugin.getEventRegistry().register(
                LoadedAssetsEvent.class,
                CraftingRecipe.class,
                RayGunAmmoRecipeOverrideManager::onRecipeLoad
        );
    }

    private static void onRecipeLoad(
            LoadedAssetsEvent<String, CraftingRecipe, DefaultAssetMap<String, CraftingRecipe>> event) {
        if (APPLYING_OVERRIDE.get()) {
            return;
        }

        String recipeId = RayGunConfigManager.getAmmoRecipeId();
        for (Map.Entry<String, CraftingRecipe> entry : event.getLoadedAssets().entrySet()) {
            // Case-insensitive id match, stopping at the first hit, so at most one override runs
            // per event.
            if (entry.getKey().equalsIgnoreCase(recipeId)) {
                applyConfiguredRecipe();
                break;
            }
        }
    }

    public static boolean applyConfiguredRecipe() {
        // Claims the flag atomically, so a second caller gets false at once without doing any
        // work. Every exit path clears the flag again: the early returns do it explicitly and the
        // try block does it in finally.
        if (!APPLYING_OVERRIDE.compareAndSet(false, true)) {
            return false;
        }

        RayGunCraftConfig config = RayGunConfigManager.getConfig();
        String recipeId = RayGunConfigManager.getAmmoRecipeId();
        if (config == null || config.ammoRecipe == null || recipeId == null || recipeId.isBlank()) {
            APPLYING_OVERRIDE.set(false);
            return false;
        }

        // The existing recipe supplies the secondary outputs and the knowledge flag that the
        // config does not define.
        CraftingRecipe original = CraftingRecipe.getAssetMap().getAsset(recipeId);
        if (original == null) {
            System.out.println("[RayGun] Could not apply ammo recipe override: recipe not found -> " + recipeId);
            APPLYING_OVERRIDE.set(false);
            return false;
        }

        try {
            CraftingRecipe modified = buildFromConfig(original, config.ammoRecipe);
            setRecipeId(modified, recipeId);
            CraftingRecipe.getAssetStore().loadAssets("StarkyRayGunAmmo:Override", List.of(modified));
            System.out.println("[RayGun] Ammo recipe override applied for " + recipeId);
            return true;
        } catch (Exception e) {
            System.out.println("[RayGun] Failed to apply ammo recipe override:");
            e.printStackTrace();
            return false;
        } finally {
            APPLYING_OVERRIDE.set(false);
        }
    }

    private static CraftingRecipe buildFromConfig(CraftingRecipe original, RayGunCraftConfig.AmmoRecipeConfig ammoRecipe) {
        // Config inputs map one to one onto material quantities, so an empty Input list gives a
        // recipe with no inputs.
        MaterialQuantity[] inputs = new MaterialQuantity[ammoRecipe.Input.size()];
        for (int i = 0; i < ammoRecipe.Input.size(); i++) {
            RayGunCraftConfig.IngredientEntry entry = ammoRecipe.Input.get(i);
            inputs[i] = new MaterialQuantity(entry.ItemId, null, null, entry.Quantity, null);
        }

        // The output item is fixed, and its quantity is at least 1, e.g. a configured 0 or -3
        // crafts 1.
        MaterialQuantity primaryOutput = new MaterialQuantity("Weapon_RayGun_Ammo", null, null, Math.max(1, ammoRecipe.Quantity), null);

        // The original bench requirements are replaced by this single crafting-bench requirement
        // built from config.
        BenchRequirement bench = new BenchRequirement();
        bench.type = BenchType.Crafting;
        bench.id = ammoRecipe.Bench.Id;
        bench.requiredTierLevel = ammoRecipe.Bench.RequiredTierLevel;
        bench.categories = ammoRecipe.Bench.Categories.toArray(new String[0]);

        BenchRequirement[] requirements = new BenchRequirement[]{ bench };

        return new CraftingRecipe(
                inputs,
                primaryOutput,
                original.getOutputs(),
                1,
                requirements,
                ammoRecipe.TimeSeconds,
                original.isKnowledgeRequired(),
                ammoRecipe.RequiredMemoriesLevel
        );
    }

    /**
     * The constructor call above takes no id, so the id is written into the private field named
     * "id" by reflection. If the field is missing this throws, and applyConfiguredRecipe catches
     * it and returns false.
     */
    private static void setRecipeId(CraftingRecipe recipe, String id) throws Exception {
        Field field = CraftingRecipe.class.getDeclaredField("id");
        field.setAccessible(true);
        field.set(recipe, id);
    }
}
