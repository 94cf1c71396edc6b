/*
 * Checks that the weapon and ammo recipes from the RayGun craft config replace the base recipes at
 * start, and that the weapon recipe is replaced again after its base asset is loaded anew.
 */
package co.fennoro.starkymods;

import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunRecipeOverrideTest {
    private static final String WEAPON_RECIPE = "Weapon_RayGun_Starky_Recipe_Generated_0";

    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void configuredRecipesReplaceTheBaseOnesAtStartAndWhenTheBaseReloads() {
        // Of the 12 iron and 5 gold, the weapon takes 10 iron and 5 gold and the ammo takes 1
        // iron, leaving Alice 1 iron and no gold.
        String output = host.run("join Alice", "give Ingredient_Bar_Iron 12", "give Ingredient_Bar_Gold 5",
                "packet craft " + WEAPON_RECIPE, "packet craft Weapon_RayGun_Ammo_Recipe_Generated_0");
        assertTrue(output.contains("Crafted Weapon_RayGun_Starky x1 from [Ingredient_Bar_Iron x10, Ingredient_Bar_Gold x5]"), output);
        assertTrue(output.contains("Crafted Weapon_RayGun_Ammo x20 from [Ingredient_Bar_Iron x1]"), output);

        // A one-iron base recipe is loaded straight into the asset store under its id, as a reload
        // would. The store then fires its loaded-assets event.
        CraftingRecipe.getAssetStore().loadJson("Reload", WEAPON_RECIPE, JsonParser.parseString(
                "{\"Input\": [{\"ItemId\": \"Ingredient_Bar_Iron\", \"Quantity\": 1}], \"PrimaryOutput\": {\"ItemId\": \"Weapon_RayGun_Starky\"}}")
                .getAsJsonObject());
        // The map holds two inputs again rather than the single one just loaded, so the configured
        // recipe was put back in response to the load.
        assertTrue(CraftingRecipe.getAssetMap().getAsset(WEAPON_RECIPE).getInput().length == 2);
        // The 1 iron Alice has left would pay for the one-iron base recipe but not for 10 iron and
        // 5 gold, so "Cannot craft" shows the configured cost applies.
        assertTrue(host.run("packet craft " + WEAPON_RECIPE).contains("Cannot craft"));
    }
}
