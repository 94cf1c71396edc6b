package co.fennoro.starkymods.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped craft settings, kept in mjolnircraft.json: the weapon's durability, the mod
 * compatibility switch and the Mjolnir recipe. The boxed fields read as null when the file sets
 * them to null. The ingredients are IngredientConfig entries, written under their "ItemId" and
 * "Quantity" keys.
 */
public class MjolnirCraft {
    /**
     * The bench that the Endgame&QoL craft profile puts the recipe on.
     */
    public static final String ENDGAME_BENCH_ID = "Endgame_Workbench";

    /**
     * Written as MaxDurability into the three Mjolnir items when the damage assets are generated.
     * Null keeps the bundled value.
     */
    @SerializedName("Weapon Max Durability")
    public Integer weaponMaxDurability = 1000;
    /**
     * False keeps this file as it is at start; true lets the craft profile of the loaded mods
     * rewrite the recipe's bench.
     */
    @SerializedName("Mod Compatibility")
    public Boolean modCompatibility = true;
    @SerializedName("Mjolnir Recipe")
    public RecipeConfig mjolnirRecipe = RecipeConfig.defaults();

    /**
     * The recipe always crafts one Mjolnir.
     */
    public static class RecipeConfig {
        @SerializedName("Input")
        public List<IngredientConfig> input = new ArrayList<>();
        @SerializedName("Bench")
        public BenchConfig bench = new BenchConfig();
        @SerializedName("TimeSeconds")
        public float timeSeconds;
        @SerializedName("RequiredMemoriesLevel")
        public int requiredMemoriesLevel;

        static RecipeConfig defaults() {
            RecipeConfig recipe = new RecipeConfig();
            recipe.input.add(ingredient("Ingredient_Bar_Iron", 15));
            recipe.input.add(ingredient("Ingredient_Bar_Gold", 10));
            recipe.timeSeconds = 5.0F;
            return recipe;
        }
    }

    public static class BenchConfig {
        @SerializedName("Id")
        public String id = "Workbench";
        @SerializedName("RequiredTierLevel")
        public int requiredTierLevel = 2;
        @SerializedName("Categories")
        public List<String> categories = new ArrayList<>(List.of("Workbench_Weapons"));
    }

    static IngredientConfig ingredient(String itemId, int quantity) {
        IngredientConfig ingredient = new IngredientConfig();
        ingredient.itemId = itemId;
        ingredient.quantity = quantity;
        return ingredient;
    }
}
