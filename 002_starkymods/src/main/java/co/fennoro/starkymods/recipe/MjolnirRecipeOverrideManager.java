package co.fennoro.starkymods.recipe;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.config.IngredientConfig;
import co.fennoro.starkymods.config.MjolnirCraft;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replaces the Mjolnir recipe with the one in mjolnircraft.json whenever that recipe is loaded or
 * reloaded.
 */
public class MjolnirRecipeOverrideManager {

    private static final AtomicBoolean APPLYING_OVERRIDE = new AtomicBoolean(false);

    public static void register(JavaPlugin plugin) {
        plugin.getEventRegistry().register(
                LoadedAssetsEvent.class,
                CraftingRecipe.class,
                MjolnirRecipeOverrideManager::onRecipeLoad
        );
    }

    private static void onRecipeLoad(
            LoadedAssetsEvent<String, CraftingRecipe, DefaultAssetMap<String, CraftingRecipe>> event) {
        // The nested event raised by applyConfiguredRecipe's own load is ignored.
        if (APPLYING_OVERRIDE.get()) {
            return;
        }

        String recipeId = ConfigManager.getMjolnirRecipeId();
        for (Map.Entry<String, CraftingRecipe> entry : event.getLoadedAssets().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(recipeId)) {
                applyConfiguredRecipe();
                break;
            }
        }
    }

    /**
     * Returns false, doing nothing, while another apply runs, without a craft config, or before
     * the base recipe is loaded.
     */
    public static boolean applyConfiguredRecipe() {
        if (!APPLYING_OVERRIDE.compareAndSet(false, true)) {
            return false;
        }

        try {
            MjolnirCraft config = ConfigManager.getConfig();
            String recipeId = ConfigManager.getMjolnirRecipeId();
            if (config == null || config.mjolnirRecipe == null) {
                return false;
            }

            // The base recipe's secondary outputs and knowledge flag carry over.
            CraftingRecipe original = CraftingRecipe.getAssetMap().getAsset(recipeId);
            if (original == null) {
                System.out.println("[Mjolnir] Could not apply recipe override: recipe not found -> " + recipeId);
                return false;
            }

            CraftingRecipe modified = buildFromConfig(original, config.mjolnirRecipe);
            setRecipeId(modified, recipeId);
            CraftingRecipe.getAssetStore().loadAssets("StarkyMjolnir:Override", List.of(modified));
            System.out.println("[Mjolnir] Recipe override applied for " + recipeId);
            return true;
        } catch (Exception e) {
            System.out.println("[Mjolnir] Failed to apply recipe override:");
            e.printStackTrace();
            return false;
        } finally {
            APPLYING_OVERRIDE.set(false);
        }
    }

    /**
     * True when the loaded recipe already has the configured inputs in the same order, the same
     * single bench and the same time. False without a craft config or a loaded recipe.
     */
    public static boolean currentRecipeMatchesConfiguredRecipe() {
        MjolnirCraft config = ConfigManager.getConfig();
        CraftingRecipe current = CraftingRecipe.getAssetMap().getAsset(ConfigManager.getMjolnirRecipeId());
        if (config == null || config.mjolnirRecipe == null || current == null) {
            return false;
        }
        MjolnirCraft.RecipeConfig recipe = config.mjolnirRecipe;

        MaterialQuantity[] inputs = current.getInput();
        if (inputs == null || inputs.length != recipe.input.size()) {
            return false;
        }
        for (int i = 0; i < inputs.length; i++) {
            IngredientConfig ingredient = recipe.input.get(i);
            if (inputs[i] == null
                    || !ingredient.getItemId().equals(inputs[i].getItemId())
                    || ingredient.getQuantity() != inputs[i].getQuantity()) {
                return false;
            }
        }

        BenchRequirement[] benches = current.getBenchRequirement();
        if (benches == null || benches.length != 1 || benches[0] == null) {
            return false;
        }
        BenchRequirement bench = benches[0];
        return bench.type == BenchType.Crafting
                && recipe.bench.id.equals(bench.id)
                && recipe.bench.requiredTierLevel == bench.requiredTierLevel
                && Arrays.equals(recipe.bench.categories.toArray(new String[0]), bench.categories)
                && recipe.timeSeconds == current.getTimeSeconds()
                && recipe.requiredMemoriesLevel == current.getRequiredMemoriesLevel();
    }

    /**
     * One Mjolnir out, at one Crafting bench.
     */
    private static CraftingRecipe buildFromConfig(CraftingRecipe original, MjolnirCraft.RecipeConfig recipe) {
        MaterialQuantity[] inputs = new MaterialQuantity[recipe.input.size()];
        for (int i = 0; i < recipe.input.size(); i++) {
            IngredientConfig ingredient = recipe.input.get(i);
            inputs[i] = new MaterialQuantity(ingredient.getItemId(), null, null, ingredient.getQuantity(), null);
        }

        BenchRequirement bench = new BenchRequirement();
        bench.type = BenchType.Crafting;
        bench.id = recipe.bench.id;
        bench.requiredTierLevel = recipe.bench.requiredTierLevel;
        bench.categories = recipe.bench.categories.toArray(new String[0]);

        return new CraftingRecipe(
                inputs,
                new MaterialQuantity(MjolnirItemIds.MJOLNIR_WEAPON_ID, null, null, 1, null),
                original.getOutputs(),
                1,
                new BenchRequirement[]{ bench },
                recipe.timeSeconds,
                original.isKnowledgeRequired(),
                recipe.requiredMemoriesLevel
        );
    }

    private static void setRecipeId(CraftingRecipe recipe, String id) throws Exception {
        Field field = CraftingRecipe.class.getDeclaredField("id");
        field.setAccessible(true);
        field.set(recipe, id);
    }
}
