package co.fennoro.starkymods.recipe;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.protocol.BenchType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Replaces one weapon recipe with one built from config whenever that recipe is loaded or
 * reloaded. The RayGun and Mjolnir weapon recipe managers each hold one, in the shape of the ammo
 * recipe override.
 */
final class ConfiguredRecipeOverride {

    private final AtomicBoolean applyingOverride = new AtomicBoolean(false);
    private final String logPrefix;
    private final String packKey;
    private final Supplier<String> recipeIdSource;

    ConfiguredRecipeOverride(String logPrefix, String packKey, Supplier<String> recipeIdSource) {
        this.logPrefix = logPrefix;
        this.packKey = packKey;
        this.recipeIdSource = recipeIdSource;
    }

    /**
     * Runs reapply whenever the recipe is loaded; the nested event raised by apply's own load is
     * ignored.
     */
    void register(JavaPlugin plugin, Runnable reapply) {
        plugin.getEventRegistry().register(
                LoadedAssetsEvent.class,
                CraftingRecipe.class,
                (LoadedAssetsEvent<String, CraftingRecipe, DefaultAssetMap<String, CraftingRecipe>> event) -> {
                    if (applyingOverride.get()) {
                        return;
                    }
                    String recipeId = recipeIdSource.get();
                    for (String loadedId : event.getLoadedAssets().keySet()) {
                        if (loadedId.equalsIgnoreCase(recipeId)) {
                            reapply.run();
                            break;
                        }
                    }
                }
        );
    }

    /**
     * Returns false, doing nothing, while another apply runs or before the base recipe is loaded.
     * The base recipe's secondary outputs and knowledge flag carry over through build.
     */
    boolean apply(UnaryOperator<CraftingRecipe> build) {
        if (!applyingOverride.compareAndSet(false, true)) {
            return false;
        }

        try {
            String recipeId = recipeIdSource.get();
            CraftingRecipe original = CraftingRecipe.getAssetMap().getAsset(recipeId);
            if (original == null) {
                System.out.println(logPrefix + "Could not apply recipe override: recipe not found -> " + recipeId);
                return false;
            }

            CraftingRecipe modified = build.apply(original);
            setRecipeId(modified, recipeId);
            CraftingRecipe.getAssetStore().loadAssets(packKey, List.of(modified));
            System.out.println(logPrefix + "Recipe override applied for " + recipeId);
            return true;
        } catch (Exception e) {
            System.out.println(logPrefix + "Failed to apply recipe override:");
            e.printStackTrace();
            return false;
        } finally {
            applyingOverride.set(false);
        }
    }

    /**
     * One item out, at one Crafting bench.
     */
    static CraftingRecipe build(CraftingRecipe original, MaterialQuantity[] inputs, String outputItemId,
                                String benchId, int requiredTierLevel, List<String> benchCategories,
                                float timeSeconds, int requiredMemoriesLevel) {
        BenchRequirement bench = new BenchRequirement();
        bench.type = BenchType.Crafting;
        bench.id = benchId;
        bench.requiredTierLevel = requiredTierLevel;
        bench.categories = benchCategories.toArray(new String[0]);

        return new CraftingRecipe(
                inputs,
                new MaterialQuantity(outputItemId, null, null, 1, null),
                original.getOutputs(),
                1,
                new BenchRequirement[]{ bench },
                timeSeconds,
                original.isKnowledgeRequired(),
                requiredMemoriesLevel
        );
    }

    private static void setRecipeId(CraftingRecipe recipe, String id) throws Exception {
        Field field = CraftingRecipe.class.getDeclaredField("id");
        field.setAccessible(true);
        field.set(recipe, id);
    }
}
