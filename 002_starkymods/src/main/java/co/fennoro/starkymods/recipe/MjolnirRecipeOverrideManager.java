/*
 * Keeps the Mjolnir crafting recipe in line with the craft config. register hands
 * applyConfiguredRecipe to a shared ConfiguredRecipeOverride. applyConfiguredRecipe reads the
 * current config and passes a builder that turns its ingredients, bench settings and timings into
 * a new CraftingRecipe. currentRecipeMatchesConfiguredRecipe compares the loaded recipe field by
 * field against that same config.
 */
package co.fennoro.starkymods.recipe;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.config.IngredientConfig;
import co.fennoro.starkymods.config.MjolnirCraft;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.util.Arrays;

/**
 * Replaces the Mjolnir recipe with the one in mjolnircraft.json whenever that recipe is loaded or
 * reloaded.
 */
public class MjolnirRecipeOverrideManager {

    /**
     * One override shared by every call. It gets a text prefix, an override name and
     * ConfigManager::getMjolnirRecipeId, so the recipe id is looked up through ConfigManager
     * instead of being fixed here.
     */
    private static final ConfiguredRecipeOverride OVERRIDE =
            new ConfiguredRecipeOverride("[Mjolnir] ", "StarkyMjolnir:Override", ConfigManager::getMjolnirRecipeId);

    public static void register(JavaPlugin plugin) {
        OVERRIDE.register(plugin, MjolnirRecipeOverrideManager::applyConfiguredRecipe);
    }

    /**
     * Returns false, doing nothing, while another apply runs, without a craft config, or before
     * the base recipe is loaded.
     */
    public static boolean applyConfiguredRecipe() {
        // The config is read on every call, so an apply after a craft reload uses the new values.
        MjolnirCraft config = ConfigManager.getConfig();
        if (config == null || config.mjolnirRecipe == null) {
            return false;
        }
        // The lambda captures this call's recipe config and receives the loaded recipe;
        // OVERRIDE.apply's boolean is returned unchanged.
        return OVERRIDE.apply(original -> buildFromConfig(original, config.mjolnirRecipe));
    }

    /**
     * True when the loaded recipe already has the configured inputs in the same order, the same
     * single bench and the same time. False without a craft config or a loaded recipe.
     */
    public static boolean currentRecipeMatchesConfiguredRecipe() {
        MjolnirCraft config = ConfigManager.getConfig();
        // The recipe is fetched by the configured id, so changing that id makes the comparison use
        // a different asset.
        CraftingRecipe current = CraftingRecipe.getAssetMap().getAsset(ConfigManager.getMjolnirRecipeId());
        if (config == null || config.mjolnirRecipe == null || current == null) {
            return false;
        }
        MjolnirCraft.RecipeConfig recipe = config.mjolnirRecipe;

        MaterialQuantity[] inputs = current.getInput();
        // A count mismatch returns false before any entry is read: three configured inputs against
        // a loaded recipe with two inputs returns false.
        if (inputs == null || inputs.length != recipe.input.size()) {
            return false;
        }
        for (int i = 0; i < inputs.length; i++) {
            IngredientConfig ingredient = recipe.input.get(i);
            // Entries are compared by position, so the same ingredients in another order count as
            // different; a quantity of 2 against 3 also returns false.
            if (inputs[i] == null
                    || !ingredient.getItemId().equals(inputs[i].getItemId())
                    || ingredient.getQuantity() != inputs[i].getQuantity()) {
                return false;
            }
        }

        BenchRequirement[] benches = current.getBenchRequirement();
        // Exactly one non-null bench is accepted; none, two, or a null entry returns false.
        if (benches == null || benches.length != 1 || benches[0] == null) {
            return false;
        }
        BenchRequirement bench = benches[0];
        // The bench type must be Crafting, the categories must match as arrays in the same order,
        // and the time and memories level must be exactly equal.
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
        // One MaterialQuantity per configured ingredient, in config order; an empty input list
        // gives an empty array.
        MaterialQuantity[] inputs = new MaterialQuantity[recipe.input.size()];
        for (int i = 0; i < recipe.input.size(); i++) {
            IngredientConfig ingredient = recipe.input.get(i);
            // Only the item id and quantity are set; the other three arguments are passed as null.
            inputs[i] = new MaterialQuantity(ingredient.getItemId(), null, null, ingredient.getQuantity(), null);
        }

        // The original recipe goes to ConfiguredRecipeOverride.build along with the new values,
        // with the Mjolnir weapon id as the output item.
        return ConfiguredRecipeOverride.build(original, inputs, MjolnirItemIds.MJOLNIR_WEAPON_ID,
                recipe.bench.id, recipe.bench.requiredTierLevel, recipe.bench.categories,
                recipe.timeSeconds, recipe.requiredMemoriesLevel);
    }
}
