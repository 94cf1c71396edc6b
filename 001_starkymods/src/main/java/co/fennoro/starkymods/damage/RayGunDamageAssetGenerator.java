/*
 * Rebuilds the bundled ray gun weapon asset and four related assets (two explosion interactions, a
 * stat and an effect) using configured damage, duration, durability and ammo values, then loads
 * the rebuilt files into the server's asset stores. generateAndReload parses each template from
 * the classpath and passes the trees to the apply helpers, which change them in place. It then
 * writes every tree to the generated-assets folder with the pretty-printing Gson. Only after all
 * five writes does it register the written paths with the Item, Interaction, EntityStatType and
 * EntityEffect stores under one shared pack key. Any failure is logged and reported as false.
 */
package co.fennoro.starkymods.damage;

import co.fennoro.starkymods.config.RayGunConfigManager;
import co.fennoro.starkymods.config.RayGunConfigPaths;
import co.fennoro.starkymods.config.RayGunCraftConfig;
import co.fennoro.starkymods.config.RayGunDamageConfigManager;
import co.fennoro.starkymods.config.RayGunDamages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetUpdateQuery;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

public class RayGunDamageAssetGenerator {

    /**
     * Shared by all five writes so the generated files are indented and readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // asset path in your JAR: resources/Server/Item/Items/Weapon_RayGun_Starky.json
    private static final String WEAPON_ASSET_PATH = "Server/Item/Items/Weapon_RayGun_Starky.json";
    /**
     * These are classpath resource paths; the output files further down rebuild the same relative
     * folders and names by hand, so a rename here must be repeated there.
     */
    private static final String SHOT_EXPLOSION_ASSET_PATH = "Server/Item/Interactions/RayGun_Shot_Explosion.json";
    private static final String CHARGED_SHOT_EXPLOSION_ASSET_PATH = "Server/Item/Interactions/Raygun_Charged_Shot_Explosion.json";
    private static final String PACK_A_PUNCH_STAT_ASSET_PATH = "Server/Entity/Stats/RayGunPackAPunch.json";
    private static final String CHARGED_SHOT_EFFECT_ASSET_PATH = "Server/Entity/Effects/Raygun_Charged_Shot.json";

    /**
     * Rebuilds Weapon_RayGun_Starky and its related explosion, stat and effect
     * assets with values from RayGunDamages and reloads them into their asset stores.
     *
     * @return true if reload happened, false otherwise.
     */
    public static boolean generateAndReload() {
        // One try covers parsing, writing and reloading, so any unexpected exception becomes a
        // logged false instead of escaping to the caller.
        try {
            // 1) Load original weapon JSON from resources
            InputStream originalStream = RayGunDamageAssetGenerator.class
                    .getClassLoader()
                    .getResourceAsStream(WEAPON_ASSET_PATH);

            // Nothing has been written yet at this point, so returning here leaves the generated
            // folder untouched.
            if (originalStream == null) {
                System.out.println("[RayGun] Could not find original Weapon_RayGun_Starky.json");
                return false;
            }

            // If the root is not an object, getAsJsonObject throws and the outer catch returns
            // false. The stream is closed either way.
            JsonObject weaponJson;
            try (InputStreamReader reader = new InputStreamReader(originalStream)) {
                weaponJson = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // 2) Adjust the InteractionVars
            JsonObject interactionVars = weaponJson.getAsJsonObject("InteractionVars");
            // Gson returns null only when the member is absent; a non-object value throws instead
            // and lands in the outer catch.
            if (interactionVars == null) {
                System.out.println("[RayGun] No InteractionVars found in Weapon_RayGun_Starky.json");
                return false;
            }

            // Without damage values there is nothing to override, so the method stops before
            // writing any file.
            RayGunDamages damages = RayGunDamageConfigManager.getDamageConfig();
            if (damages == null) {
                System.out.println("[RayGun] Damage config is null, skipping dynamic damage reload.");
                return false;
            }

            JsonObject shotExplosionJson = loadJsonFromResources(SHOT_EXPLOSION_ASSET_PATH);
            JsonObject chargedShotExplosionJson = loadJsonFromResources(CHARGED_SHOT_EXPLOSION_ASSET_PATH);
            JsonObject packAPunchStatJson = loadJsonFromResources(PACK_A_PUNCH_STAT_ASSET_PATH);
            JsonObject chargedShotEffectJson = loadJsonFromResources(CHARGED_SHOT_EFFECT_ASSET_PATH);
            // loadJsonFromResources maps a missing resource, a parse error or a non-object root to
            // null, so all four templates must be usable before anything is changed or written.
            if (shotExplosionJson == null || chargedShotExplosionJson == null
                    || packAPunchStatJson == null || chargedShotEffectJson == null) {
                System.out.println("[RayGun] Could not load all RayGun dynamic assets for override.");
                return false;
            }
            // The charged shot reads the "Pack-A-Punched" entry, so each value drives both a
            // projectile's base damage and its matching explosion's entity damage.
            double rayGunShotDamage = damages.get("RayGun Shot");
            double rayGunChargedShotDamage = damages.get("Pack-A-Punched RayGun Shot");

            // Shots set the "Projectile" base damage and melee sets "Physical"; a var key absent
            // from the template is skipped without error.
            applyDamage(interactionVars, "RayGun_Shot_Damage", "Projectile", rayGunShotDamage);
            applyDamage(interactionVars, "RayGun_Charged_Shot_Damage", "Projectile", rayGunChargedShotDamage);
            applyDamage(interactionVars, "RayGun_Melee_Damage", "Physical", damages.get("RayGun Melee"));
            applyExplosionDamage(shotExplosionJson, rayGunShotDamage);
            applyExplosionDamage(chargedShotExplosionJson, rayGunChargedShotDamage);
            // One duration feeds both the effect's Duration and the stat's regeneration Interval.
            applyPackAPunchDuration(packAPunchStatJson, chargedShotEffectJson, damages.getPackAPunchDuration());

            RayGunCraftConfig craftConfig = RayGunConfigManager.getConfig();
            // The craft config is optional, and a null field keeps the template's value; negatives
            // are clamped, so a durability of -5 is written as 0.
            if (craftConfig != null) {
                if (craftConfig.weaponMaxDurability != null) {
                    weaponJson.addProperty("MaxDurability", Math.max(0, craftConfig.weaponMaxDurability));
                }
                if (craftConfig.weaponMaxAmmo != null) {
                    applyWeaponMaxAmmo(weaponJson, craftConfig.weaponMaxAmmo);
                }
            }
            // 3) Write to a file under the generated assets folder (server/Item/Items)
            Path generatedAssets = RayGunConfigPaths.getGeneratedAssetsFolder();
            File output = generatedAssets
                    .resolve("Server").resolve("Item").resolve("Items")
                    .resolve("Weapon_RayGun_Starky.json")
                    .toFile();
            File shotExplosionOutput = generatedAssets
                    .resolve("Server").resolve("Item").resolve("Interactions")
                    .resolve("RayGun_Shot_Explosion.json")
                    .toFile();
            File chargedShotExplosionOutput = generatedAssets
                    .resolve("Server").resolve("Item").resolve("Interactions")
                    .resolve("Raygun_Charged_Shot_Explosion.json")
                    .toFile();
            File packAPunchStatOutput = generatedAssets
                    .resolve("Server").resolve("Entity").resolve("Stats")
                    .resolve("RayGunPackAPunch.json")
                    .toFile();
            File chargedShotEffectOutput = generatedAssets
                    .resolve("Server").resolve("Entity").resolve("Effects")
                    .resolve("Raygun_Charged_Shot.json")
                    .toFile();

            // The results of mkdirs are ignored; if a folder still does not exist, the FileWriter
            // below throws and the catch returns false.
            output.getParentFile().mkdirs();
            shotExplosionOutput.getParentFile().mkdirs();
            chargedShotExplosionOutput.getParentFile().mkdirs();
            packAPunchStatOutput.getParentFile().mkdirs();
            chargedShotEffectOutput.getParentFile().mkdirs();

            // All files are written before any store is touched, so a failure partway leaves
            // earlier files on disk but reloads nothing.
            try (FileWriter writer = new FileWriter(output)) {
                GSON.toJson(weaponJson, writer);
            }
            try (FileWriter writer = new FileWriter(shotExplosionOutput)) {
                GSON.toJson(shotExplosionJson, writer);
            }
            try (FileWriter writer = new FileWriter(chargedShotExplosionOutput)) {
                GSON.toJson(chargedShotExplosionJson, writer);
            }
            try (FileWriter writer = new FileWriter(packAPunchStatOutput)) {
                GSON.toJson(packAPunchStatJson, writer);
            }
            try (FileWriter writer = new FileWriter(chargedShotEffectOutput)) {
                GSON.toJson(chargedShotEffectJson, writer);
            }

            // 4) Load this file as an override for the Weapon_RayGun_Starky asset
            RawAsset<String> rawAsset =
                    new RawAsset<>("Weapon_RayGun_Starky", output.toPath());

            // Each RawAsset key matches the bundled asset's file name, and every store call uses
            // the same pack name "StarkyRayGun_DynamicDamages".
            Item.getAssetStore().loadBuffersWithKeys(
                    "StarkyRayGun_DynamicDamages",
                    List.of(rawAsset),
                    AssetUpdateQuery.DEFAULT,
                    false
            );
            RawAsset<String> shotExplosionAsset =
                    new RawAsset<>("RayGun_Shot_Explosion", shotExplosionOutput.toPath());
            RawAsset<String> chargedShotExplosionAsset =
                    new RawAsset<>("Raygun_Charged_Shot_Explosion", chargedShotExplosionOutput.toPath());
            // Both explosion interactions go to the Interaction store in a single call.
            Interaction.getAssetStore().loadBuffersWithKeys(
                    "StarkyRayGun_DynamicDamages",
                    List.of(shotExplosionAsset, chargedShotExplosionAsset),
                    AssetUpdateQuery.DEFAULT,
                    false
            );
            RawAsset<String> packAPunchStatAsset =
                    new RawAsset<>("RayGunPackAPunch", packAPunchStatOutput.toPath());
            EntityStatType.getAssetStore().loadBuffersWithKeys(
                    "StarkyRayGun_DynamicDamages",
                    List.of(packAPunchStatAsset),
                    AssetUpdateQuery.DEFAULT,
                    false
            );
            RawAsset<String> chargedShotEffectAsset =
                    new RawAsset<>("Raygun_Charged_Shot", chargedShotEffectOutput.toPath());
            EntityEffect.getAssetStore().loadBuffersWithKeys(
                    "StarkyRayGun_DynamicDamages",
                    List.of(chargedShotEffectAsset),
                    AssetUpdateQuery.DEFAULT,
                    false
            );

            System.out.println("[RayGun] Reloaded Weapon_RayGun_Starky from " + output.getAbsolutePath());
            System.out.println("[RayGun] Reloaded explosion interactions from " + shotExplosionOutput.getParentFile().getAbsolutePath());
            System.out.println("[RayGun] Reloaded Pack-A-Punch stat/effect assets from " + packAPunchStatOutput.getParentFile().getAbsolutePath());

            return true;
        } catch (Exception e) {
            System.out.println("[RayGun] Failed to generate and reload RayGun damage asset:");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Follows vars[key].Interactions[0].DamageCalculator.BaseDamage and sets baseDamageKey there;
     * a missing step returns silently and later interactions are never touched. A negative value
     * is clamped, so -3.5 becomes 0.0.
     */
    private static void applyDamage(JsonObject vars, String key, String baseDamageKey, double newDamage) {
        if (!vars.has(key)) return;
        // A present key whose value is not an object throws here, and the exception propagates to
        // the caller.
        JsonObject interaction = vars.getAsJsonObject(key);
        JsonArray interactions = interaction.getAsJsonArray("Interactions");
        if (interactions == null || interactions.isEmpty()) return;

        JsonElement first = interactions.get(0);
        if (!first.isJsonObject()) return;
        JsonObject interactionObj = first.getAsJsonObject();

        JsonObject dmgCalc = interactionObj.getAsJsonObject("DamageCalculator");
        if (dmgCalc == null) return;

        JsonObject baseDamage = dmgCalc.getAsJsonObject("BaseDamage");
        if (baseDamage == null) return;

        baseDamage.addProperty(baseDamageKey, Math.max(0.0, newDamage));
    }

    /**
     * Writes Config.EntityDamage, clamped at 0.0, and leaves the tree unchanged when Config is
     * absent.
     */
    private static void applyExplosionDamage(JsonObject explosionInteraction, double newDamage) {
        if (explosionInteraction == null) return;

        JsonObject config = explosionInteraction.getAsJsonObject("Config");
        if (config == null) return;

        config.addProperty("EntityDamage", Math.max(0.0, newDamage));
    }

    /**
     * Sets Weapon.StatModifiers.Ammo[0].Amount; any absent level or a non-object first entry
     * leaves the template value in place.
     */
    private static void applyWeaponMaxAmmo(JsonObject weaponJson, int newMaxAmmo) {
        if (weaponJson == null) return;
        JsonObject weapon = weaponJson.getAsJsonObject("Weapon");
        if (weapon == null) return;
        JsonObject statModifiers = weapon.getAsJsonObject("StatModifiers");
        if (statModifiers == null) return;
        JsonArray ammo = statModifiers.getAsJsonArray("Ammo");
        if (ammo == null || ammo.isEmpty()) return;
        if (!ammo.get(0).isJsonObject()) return;
        ammo.get(0).getAsJsonObject().addProperty("Amount", Math.max(0, newMaxAmmo));
    }

    /**
     * The effect is updated even when the stat's Regenerating structure is missing, because the
     * stat checks come afterward. An input of -10 writes 0 to both.
     */
    private static void applyPackAPunchDuration(JsonObject packAPunchStatJson, JsonObject chargedShotEffectJson, int newDuration) {
        int duration = Math.max(0, newDuration);
        if (chargedShotEffectJson != null) {
            chargedShotEffectJson.addProperty("Duration", duration);
        }

        if (packAPunchStatJson == null) return;
        JsonArray regenerating = packAPunchStatJson.getAsJsonArray("Regenerating");
        if (regenerating == null || regenerating.isEmpty()) return;
        if (!regenerating.get(0).isJsonObject()) return;
        regenerating.get(0).getAsJsonObject().addProperty("Interval", duration);
    }

    /**
     * Returns null instead of throwing, for example when the root is an array and getAsJsonObject
     * fails, so the caller checks all four results together.
     */
    private static JsonObject loadJsonFromResources(String path) {
        try (InputStream stream = RayGunDamageAssetGenerator.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) return null;
            return JsonParser.parseReader(new InputStreamReader(stream)).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }
}
