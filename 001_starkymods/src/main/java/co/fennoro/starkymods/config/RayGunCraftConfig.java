package co.fennoro.starkymods.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped craft settings, kept in rayguncraft.json. The boxed fields read as null when the
 * file sets them to null; the recipe sections keep the file's key names as field names.
 */
public class RayGunCraftConfig {
    @SerializedName("Allow RayGun Crafting")
    public Boolean allowRayGunCrafting = true;
    @SerializedName("Allow RayGun Ammo Crafting")
    public Boolean allowRayGunAmmoCrafting = true;
    @SerializedName("Weapon Max Durability")
    public Integer weaponMaxDurability = 500;
    @SerializedName("Weapon Max Ammo")
    public Integer weaponMaxAmmo = 30;
    @SerializedName("Weapon Recipe")
    public WeaponRecipeConfig weaponRecipe = WeaponRecipeConfig.defaults(
            List.of(IngredientEntry.of("Ingredient_Bar_Iron", 10), IngredientEntry.of("Ingredient_Bar_Gold", 5)), 5.0F);
    @SerializedName("Ammo Recipe")
    public AmmoRecipeConfig ammoRecipe = AmmoRecipeConfig.defaults();

    /**
     * The weapon recipe always crafts one RayGun.
     */
    public static class WeaponRecipeConfig {
        public List<IngredientEntry> Input = new ArrayList<>();
        public BenchConfig Bench = new BenchConfig();
        public float TimeSeconds;
        public int RequiredMemoriesLevel;

        static WeaponRecipeConfig defaults(List<IngredientEntry> input, float timeSeconds) {
            WeaponRecipeConfig recipe = new WeaponRecipeConfig();
            recipe.Input = new ArrayList<>(input);
            recipe.TimeSeconds = timeSeconds;
            return recipe;
        }
    }

    /**
     * The ammo recipe also says how many ammo items one craft gives.
     */
    public static class AmmoRecipeConfig extends WeaponRecipeConfig {
        public int Quantity = 20;

        static AmmoRecipeConfig defaults() {
            AmmoRecipeConfig recipe = new AmmoRecipeConfig();
            recipe.Input.add(IngredientEntry.of("Ingredient_Bar_Iron", 1));
            recipe.TimeSeconds = 1.0F;
            return recipe;
        }
    }

    public static class IngredientEntry {
        public String ItemId;
        public int Quantity;

        static IngredientEntry of(String itemId, int quantity) {
            IngredientEntry entry = new IngredientEntry();
            entry.ItemId = itemId;
            entry.Quantity = quantity;
            return entry;
        }
    }

    public static class BenchConfig {
        public String Id = "Workbench";
        public int RequiredTierLevel = 1;
        public List<String> Categories = new ArrayList<>(List.of("Workbench_Weapons"));
    }
}
