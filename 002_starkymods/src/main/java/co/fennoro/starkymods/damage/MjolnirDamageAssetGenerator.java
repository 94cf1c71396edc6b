/*
 * Builds tuned copies of the Mjolnir item, rune, interaction, effect and stat JSON assets from the
 * bundled classpath templates and pushes them into the server's asset stores at runtime.
 * generateAndReload reads each template, patches damage, force, durability, duration and
 * signature-energy values from ConfigManager, retypes stamina interactions, and writes the results
 * under the generated-assets folder. It then registers those files with the Item, Interaction,
 * EntityEffect and EntityStatType stores under one pack key. reloadRunes repeats only the rune
 * part when MjolnirRuneGate reports a state change, and clearGeneratedAssets deletes the folder
 * both methods write into. After a full regeneration the patched weapon JSON is cached for
 * getCurrentBoostedMjolnirItemJson, and a companion plugin is pinged by reflection.
 */
package co.fennoro.starkymods.damage;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.config.MjolnirCraft;
import co.fennoro.starkymods.config.MjolnirDamages;
import co.fennoro.starkymods.recipe.MjolnirRuneGate;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetUpdateQuery;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Handles dynamic generation of Mjollnir item/interaction assets using configured damage values.
 */
public class MjolnirDamageAssetGenerator {

    /**
     * Shared by every writer here; pretty printing only changes the layout of the written files
     * and of the cached weapon string, not their content.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * When PluginManager returns a plugin for this id, the signature-energy cap rises from
     * DEFAULT_SIGNATURE_ENERGY_MAX to ENDLESS_LEVELING_SIGNATURE_ENERGY_MAX; see
     * isEndlessLevelingActive.
     */
    private static final PluginIdentifier ENDLESS_LEVELING_ID =
            new PluginIdentifier("ExampleAuthor", "EndlessLevelingCore");

    /**
     * Looked up in notifyWanWeaponsIfPresent, where that plugin's own class loader is used to
     * resolve WAN_HOOK_CLASS rather than this class's loader.
     */
    private static final PluginIdentifier WANS_WONDER_WEAPON_ID =
            new PluginIdentifier("examplemodder", "WansWonderWeapon");

    /** FQCN of the optional companion hook we notify after regenerating Mjollnir. */
    private static final String WAN_HOOK_CLASS = "wanmine.wonderweapon.integrations.StarkyMjollnirHook";

    /** Latest regenerated Mjollnir item JSON (string) for the optional WansWonderWeapon companion mod. */
    private static volatile String lastBoostedWeaponJson;

    /**
     * Set on the first ClassNotFoundException or NoSuchMethodException from the hook lookup, so
     * that message prints once for the lifetime of this class instead of on every regeneration;
     * nothing resets it.
     */
    private static volatile boolean wanHookMissingLogged;

    /**
     * Written into the first SignatureEnergy stat modifier of each weapon variant; the 800 value
     * replaces it only when the leveling plugin is loaded.
     */
    private static final int DEFAULT_SIGNATURE_ENERGY_MAX = 100;
    private static final int ENDLESS_LEVELING_SIGNATURE_ENERGY_MAX = 800;

    /**
     * Classpath paths of the templates. Apart from the runes, each generated copy keeps the same
     * relative path under the generated-assets folder, and the output File chains in
     * generateAndReload rebuild those paths by hand, so renaming a template means changing both
     * places.
     */
    private static final String WEAPON_ASSET_PATH =
            "Server/Item/Items/Weapon_Mjolnir_Starky.json";
    private static final String WEAPON_CALLER_ASSET_PATH =
            "Server/Item/Items/Weapon_Mjolnir_Caller_Starky.json";
    private static final String WEAPON_CALLING_ASSET_PATH =
            "Server/Item/Items/Weapon_Mjolnir_Calling_Starky.json";
    private static final String RUNE_THUNDER_ASSET_PATH =
            "Server/Item/Items/Rune/Rune_Thunder_Starky.json";
    private static final String RUNE_BIFROST_ASSET_PATH =
            "Server/Item/Items/Rune/Rune_Bifrost_Starky.json";
    private static final String THROW_DAMAGE_ASSET_PATH =
            "Server/Item/Interactions/Mjolnir_Throw_Damage.json";
    private static final String THROW_IMPACT_ASSET_PATH =
            "Server/Item/Interactions/Mjolnir_Throw_Impact.json";
    private static final String THROW_DAMAGE_O_ASSET_PATH =
            "Server/Item/Interactions/Mjolnir_Throw_Damage_O.json";
    private static final String THROW_IMPACT_O_ASSET_PATH =
            "Server/Item/Interactions/Mjolnir_Throw_Impact_O.json";
    private static final String PRIMARY_LAUNCH_FORCE_ASSET_PATH =
            "Server/Item/Interactions/Weapons/Sword/Attacks/Primary/Thrust/Mjolnir_Primary_Launch_Force_Internal.json";
    private static final String PRIMARY_GLIDER_LAUNCH_NEXT_ASSET_PATH =
            "Server/Item/Interactions/Weapons/Sword/Attacks/Primary/Thrust/Mjolnir_Primary_Glider_Launch_Next_Internal.json";
    private static final String PRIMARY_GLIDER_LAUNCH_O_NEXT_ASSET_PATH =
            "Server/Item/Interactions/Weapons/Sword/Attacks/Primary/Thrust/Mjolnir_Primary_Glider_Launch_O_Next_Internal.json";
    private static final String POWER_SWING_THRUST_FORCE_ASSET_PATH =
            "Server/Item/Interactions/Mjolnir_PowerSwing_Thrust_Force_Internal.json";
    private static final String OVERCHARGED_EFFECT_ASSET_PATH =
            "Server/Entity/Effects/Mjolnir_Overcharged_Effect.json";
    private static final String OVERCHARGED_STATUS_ASSET_PATH =
            "Server/Entity/Stats/MjolnirOverchargedStatus.json";
    private static final String OVERCHARGED_GUARD_ARM_ASSET_PATH =
            "Server/Item/Interactions/Mjolnir_Overcharged_Guard_Arm.json";

    /**
     * Removes all generated Mjollnir assets from the generated assets folder.
     */
    public static void clearGeneratedAssets() {
        // Resolved before the try so both the success and the failure message print the same
        // absolute path.
        Path generatedAssetsPath = getGeneratedAssetsPath();

        try {
            // A folder that does not exist yet counts as already cleared and logs nothing.
            if (!Files.exists(generatedAssetsPath)) {
                return;
            }

            // Files.walk keeps directory handles open until the stream is closed, hence the
            // try-with-resources.
            try (Stream<Path> walk = Files.walk(generatedAssetsPath)) {
                // Reverse natural order puts every child path before its parent directory, so each
                // directory is already empty when deleteIfExists reaches it; the root folder
                // itself is deleted last.
                walk.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                // The lambda cannot throw a checked IOException, so it is wrapped;
                                // the outer catch logs it, and paths not yet visited stay on disk.
                                throw new RuntimeException("Failed to delete generated asset path: " + path, e);
                            }
                        });
            }

            System.out.println("[Mjolnir] Cleared generated assets at " + generatedAssetsPath.toAbsolutePath());
        } catch (Exception e) {
            System.out.println("[Mjolnir] Failed to clear generated assets at " + generatedAssetsPath.toAbsolutePath());
            e.printStackTrace();
        }
    }

    /**
     * Full regeneration. Every required input is checked before anything is written, so a missing
     * weapon template, null config, missing InteractionVars or missing interaction template aborts
     * with no files touched. After that point any exception is only printed, so a failure can
     * leave some files written but not reloaded. Order: load templates, patch in memory, write all
     * files, reload the four stores, then notify the companion.
     */
    public static void generateAndReload() {
        try {
            // The main weapon template is required and read directly, with its own log message
            // when absent; the caller and calling variants below go through loadJsonFromResources
            // and may be null, in which case they are skipped at every later step.
            InputStream originalStream =
                    MjolnirDamageAssetGenerator.class.getClassLoader()
                            .getResourceAsStream(WEAPON_ASSET_PATH);

            if (originalStream == null) {
                System.out.println("[Mjolnir] Could not find original Weapon_Mjolnir_Starky.json");
                return;
            }

            JsonObject weaponJson;
            // Closing the reader also closes originalStream.
            try (InputStreamReader reader = new InputStreamReader(originalStream)) {
                weaponJson = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject weaponCallerJson = loadJsonFromResources(WEAPON_CALLER_ASSET_PATH);
            JsonObject weaponCallingJson = loadJsonFromResources(WEAPON_CALLING_ASSET_PATH);

            // Checked after the templates load, so a null damage config aborts with nothing
            // written.
            MjolnirDamages config = ConfigManager.getDamageConfig();
            if (config == null) {
                System.out.println("[Mjolnir] Damage config is null, skipping dynamic damage reload.");
                return;
            }

            // Every weapon damage key below is patched only inside this object; the caller and
            // calling variants never pass through applyDamage and keep their template damage.
            JsonObject interactionVars =
                    weaponJson.getAsJsonObject("InteractionVars");

            if (interactionVars == null) {
                System.out.println("[Mjolnir] No InteractionVars found in Weapon_Mjolnir_Starky.json");
                return;
            }

            MjolnirCraft craftConfig = ConfigManager.getConfig();
            // Durability is overridden only when configured; negative values clamp to 0, for
            // example -50 becomes 0, and all three variants receive the same number.
            if (craftConfig != null && craftConfig.weaponMaxDurability != null) {
                int maxDurability = Math.max(0, craftConfig.weaponMaxDurability);
                weaponJson.addProperty("MaxDurability", maxDurability);
                if (weaponCallerJson != null) {
                    weaponCallerJson.addProperty("MaxDurability", maxDurability);
                }
                if (weaponCallingJson != null) {
                    weaponCallingJson.addProperty("MaxDurability", maxDurability);
                }
            }

            // Each item's whole tree is walked, retyping stamina StatsCondition and ChangeStat
            // nodes to the Starky types; variants that failed to load are skipped.
            normalizeStaminaInteractions(weaponJson);
            if (weaponCallerJson != null) {
                normalizeStaminaInteractions(weaponCallerJson);
            }
            if (weaponCallingJson != null) {
                normalizeStaminaInteractions(weaponCallingJson);
            }
            // Chosen once per regeneration: 800 if the leveling plugin is registered right now,
            // otherwise 100. applySignatureEnergyMax accepts null, so the optional variants need
            // no check here.
            int signatureEnergyAmount = isEndlessLevelingActive()
                    ? ENDLESS_LEVELING_SIGNATURE_ENERGY_MAX
                    : DEFAULT_SIGNATURE_ENERGY_MAX;
            applySignatureEnergyMax(weaponJson, signatureEnergyAmount);
            applySignatureEnergyMax(weaponCallerJson, signatureEnergyAmount);
            applySignatureEnergyMax(weaponCallingJson, signatureEnergyAmount);

            // Apply weapon interaction damage values.
            applyDamage(interactionVars, "Swing_Up_Damage", config.get("Swing 1"));
            applyDamage(interactionVars, "Swing_Up_Damage_O", config.get("Swing 1 Overcharged"));
            applyDamage(interactionVars, "Swing_Left_Damage", config.get("Swing 2 and Swing 4"));
            applyDamage(interactionVars, "Swing_Left_Damage_O", config.get("Swing 2 and Swing 4 Overcharged"));
            applyDamage(interactionVars, "Swing_Right_Damage", config.get("Swing 3"));
            applyDamage(interactionVars, "Swing_Right_Damage_O", config.get("Swing 3 Overcharged"));
            applyDamage(interactionVars, "Mjolnir_Spin_Swing_Up_Left_Damage", config.get("Spin Swing 5"));
            applyDamage(interactionVars, "Mjolnir_Spin_Swing_Up_Left_Damage_O", config.get("Spin Swing 5 Overcharged"));
            applyDamage(interactionVars, "Swing_Down_Damage", config.get("Swing 6"));
            applyDamage(interactionVars, "Swing_Down_Damage_O", config.get("Swing 6 Overcharged"));
            applyDamage(interactionVars, "Mjolnir_Jump_Hit_Damage", config.get("Jump Hit"));
            applyDamage(interactionVars, "Mjolnir_Jump_Hit_Damage_O", config.get("Jump Hit Overcharged"));
            applyDamage(interactionVars, "Launch_Damage", config.get("Launch"));
            applyDamage(interactionVars, "Launch_Damage_O", config.get("Launch Overcharged"));
            applyDamage(interactionVars, "Overcharging_Damage", config.get("Overcharged Activation"));
            applyDamage(interactionVars, "Charging_Spin_Damage", config.get("Charging Spin"));
            applyDamage(interactionVars, "Charging_Spin_Damage_O", config.get("Charging Spin Overcharged"));
            applyDamage(interactionVars, "Mjolnir_PowerSwing_Damage", config.get("PowerSwing"));
            applyDamage(interactionVars, "Downstrike_Damage", config.get("Flip Downstrike"));
            applyDamage(interactionVars, "Downstrike_Damage_O", config.get("Flip Downstrike Overcharged"));
            applyDamage(interactionVars, "LightningAbility3_Damage", config.get("Lightning Ability"));
            applyDamage(interactionVars, "LightningAbility3_Damage_O", config.get("Lightning Ability Overcharged"));
            applyDamage(interactionVars, "Groundslam_Damage", config.get("Groundslam"));
            applyDamage(interactionVars, "Groundslam_Damage_O", config.get("Groundslam Overcharged"));
            applyDamage(interactionVars, "Groundslam_Damage2", config.get("Groundslam Lightnings 1, 2 and 3"));
            applyDamage(interactionVars, "Groundslam_Damage2_O", config.get("Groundslam Lightnings 1, 2 and 3 Overcharged"));
            applyDamage(interactionVars, "Groundslam_Damage3", config.get("Groundslam Lightning 4"));
            applyDamage(interactionVars, "Groundslam_Damage3_O", config.get("Groundslam Lightning 4 Overcharged"));
            // The two shield entries only change anything if the weapon template defines these
            // keys, because applyDamage returns early for any absent key instead of adding it.
            applyDamage(interactionVars, "ShieldCap_Left_Swing_Right_Damage", config.get("Cap's Shield Left Hand Swing"));
            applyDamage(interactionVars, "ShieldCap_Long_Swing_Spin_Left_Damage", config.get("Cap's Shield Left Hand Long Spin Swing"));

            // All eleven interaction, effect and stat templates are required: a single missing or
            // unparsable file aborts the whole regeneration, even though the weapon JSON has
            // already been patched in memory.
            JsonObject throwDamageJson = loadJsonFromResources(THROW_DAMAGE_ASSET_PATH);
            JsonObject throwImpactJson = loadJsonFromResources(THROW_IMPACT_ASSET_PATH);
            JsonObject throwDamageOJson = loadJsonFromResources(THROW_DAMAGE_O_ASSET_PATH);
            JsonObject throwImpactOJson = loadJsonFromResources(THROW_IMPACT_O_ASSET_PATH);
            JsonObject launchForceJson = loadJsonFromResources(PRIMARY_LAUNCH_FORCE_ASSET_PATH);
            JsonObject gliderForceJson = loadJsonFromResources(PRIMARY_GLIDER_LAUNCH_NEXT_ASSET_PATH);
            JsonObject gliderForceOJson = loadJsonFromResources(PRIMARY_GLIDER_LAUNCH_O_NEXT_ASSET_PATH);
            JsonObject powerSwingKnockbackForceJson = loadJsonFromResources(POWER_SWING_THRUST_FORCE_ASSET_PATH);
            JsonObject overchargedEffectJson = loadJsonFromResources(OVERCHARGED_EFFECT_ASSET_PATH);
            JsonObject overchargedStatusJson = loadJsonFromResources(OVERCHARGED_STATUS_ASSET_PATH);
            JsonObject overchargedGuardArmJson = loadJsonFromResources(OVERCHARGED_GUARD_ARM_ASSET_PATH);
            if (throwDamageJson == null || throwImpactJson == null
                    || throwDamageOJson == null || throwImpactOJson == null
                    || launchForceJson == null || gliderForceJson == null || gliderForceOJson == null
                    || powerSwingKnockbackForceJson == null
                    || overchargedEffectJson == null
                    || overchargedStatusJson == null
                    || overchargedGuardArmJson == null) {
                System.out.println("[Mjolnir] Could not load throw/launch interaction assets for override.");
                return;
            }

            // Throw damage sits in a DamageCalculator on the interaction root, while the area
            // impact stores a flat EntityDamage number under Config, so the two kinds use
            // different writers.
            applyThrowDamage(throwDamageJson, config.get("Throw"));
            applyThrowImpactDamage(throwImpactJson, config.get("Area Throw"));
            applyThrowDamage(throwDamageOJson, config.get("Throw Overcharged"));
            applyThrowImpactDamage(throwImpactOJson, config.get("Area Throw Overcharged"));
            // An unset force becomes 0.0, and negative ones clamp to 0.0 inside applyForce; both
            // glider variants share gliderForce.
            applyForce(launchForceJson, config.launcherForce == null ? 0.0 : config.launcherForce);
            applyForce(gliderForceJson, config.gliderForce == null ? 0.0 : config.gliderForce);
            applyForce(gliderForceOJson, config.gliderForce == null ? 0.0 : config.gliderForce);
            applyForce(powerSwingKnockbackForceJson, config.powerSwingKnockbackForce == null
                    ? 0.0
                    : config.powerSwingKnockbackForce);

            // An unset duration defaults to 180. The same number feeds the effect Duration, the
            // status regeneration Interval and the guard-arm Duration, each floored at 0.1, so a
            // configured 0 becomes 0.1 in all three.
            double overchargedDuration = config.overchargedDuration == null
                ? 180.0D
                : config.overchargedDuration;
            applyOverchargedDuration(overchargedEffectJson, overchargedDuration);
            applyOverchargedStatusInterval(overchargedStatusJson, overchargedDuration);
            applyOverchargedGuardArmDuration(overchargedGuardArmJson, overchargedDuration);

            // Each output mirrors its template's resource path under the generated-assets folder,
            // so these chains must stay in step with the path constants.
            Path generatedAssets = getGeneratedAssetsPath();
            File output = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Items")
                    .resolve("Weapon_Mjolnir_Starky.json")
                    .toFile();
            File callerOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Items")
                    .resolve("Weapon_Mjolnir_Caller_Starky.json")
                    .toFile();
            File callingOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Items")
                    .resolve("Weapon_Mjolnir_Calling_Starky.json")
                    .toFile();
            File throwDamageOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Mjolnir_Throw_Damage.json")
                    .toFile();
            File throwImpactOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Mjolnir_Throw_Impact.json")
                    .toFile();
            File throwDamageOOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Mjolnir_Throw_Damage_O.json")
                    .toFile();
            File throwImpactOOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Mjolnir_Throw_Impact_O.json")
                    .toFile();
            File launchForceOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Weapons")
                    .resolve("Sword")
                    .resolve("Attacks")
                    .resolve("Primary")
                    .resolve("Thrust")
                    .resolve("Mjolnir_Primary_Launch_Force_Internal.json")
                    .toFile();
            File gliderForceOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Weapons")
                    .resolve("Sword")
                    .resolve("Attacks")
                    .resolve("Primary")
                    .resolve("Thrust")
                    .resolve("Mjolnir_Primary_Glider_Launch_Next_Internal.json")
                    .toFile();
            File gliderForceOOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Weapons")
                    .resolve("Sword")
                    .resolve("Attacks")
                    .resolve("Primary")
                    .resolve("Thrust")
                    .resolve("Mjolnir_Primary_Glider_Launch_O_Next_Internal.json")
                    .toFile();
            File powerSwingKnockbackForceOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Mjolnir_PowerSwing_Thrust_Force_Internal.json")
                    .toFile();
            File overchargedEffectOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Entity")
                    .resolve("Effects")
                    .resolve("Mjolnir_Overcharged_Effect.json")
                    .toFile();
            File overchargedStatusOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Entity")
                    .resolve("Stats")
                    .resolve("MjolnirOverchargedStatus.json")
                    .toFile();
            File overchargedGuardArmOutput = generatedAssets
                    .resolve("Server")
                    .resolve("Item")
                    .resolve("Interactions")
                    .resolve("Mjolnir_Overcharged_Guard_Arm.json")
                    .toFile();
            // Parent folders are created up front; mkdirs just returns false when a folder already
            // exists, and a real failure surfaces as an IOException from the FileWriter below.
            output.getParentFile().mkdirs();
            callerOutput.getParentFile().mkdirs();
            callingOutput.getParentFile().mkdirs();
            throwDamageOutput.getParentFile().mkdirs();
            throwImpactOutput.getParentFile().mkdirs();
            throwDamageOOutput.getParentFile().mkdirs();
            throwImpactOOutput.getParentFile().mkdirs();
            launchForceOutput.getParentFile().mkdirs();
            gliderForceOutput.getParentFile().mkdirs();
            gliderForceOOutput.getParentFile().mkdirs();
            powerSwingKnockbackForceOutput.getParentFile().mkdirs();
            overchargedEffectOutput.getParentFile().mkdirs();
            overchargedStatusOutput.getParentFile().mkdirs();
            overchargedGuardArmOutput.getParentFile().mkdirs();

            try (FileWriter writer = new FileWriter(output)) {
                GSON.toJson(weaponJson, writer);
            }
            // Cached only after the file write succeeded. The string is stored even when the
            // companion integration is off, but getCurrentBoostedMjolnirItemJson hides it then.
            lastBoostedWeaponJson = GSON.toJson(weaponJson);

            if (weaponCallerJson != null) {
                try (FileWriter writer = new FileWriter(callerOutput)) {
                    GSON.toJson(weaponCallerJson, writer);
                }
            }
            if (weaponCallingJson != null) {
                try (FileWriter writer = new FileWriter(callingOutput)) {
                    GSON.toJson(weaponCallingJson, writer);
                }
            }
            try (FileWriter writer = new FileWriter(throwDamageOutput)) {
                GSON.toJson(throwDamageJson, writer);
            }
            try (FileWriter writer = new FileWriter(throwImpactOutput)) {
                GSON.toJson(throwImpactJson, writer);
            }
            try (FileWriter writer = new FileWriter(throwDamageOOutput)) {
                GSON.toJson(throwDamageOJson, writer);
            }
            try (FileWriter writer = new FileWriter(throwImpactOOutput)) {
                GSON.toJson(throwImpactOJson, writer);
            }
            try (FileWriter writer = new FileWriter(launchForceOutput)) {
                GSON.toJson(launchForceJson, writer);
            }
            try (FileWriter writer = new FileWriter(gliderForceOutput)) {
                GSON.toJson(gliderForceJson, writer);
            }
            try (FileWriter writer = new FileWriter(gliderForceOOutput)) {
                GSON.toJson(gliderForceOJson, writer);
            }
            try (FileWriter writer = new FileWriter(powerSwingKnockbackForceOutput)) {
                GSON.toJson(powerSwingKnockbackForceJson, writer);
            }
            try (FileWriter writer = new FileWriter(overchargedEffectOutput)) {
                GSON.toJson(overchargedEffectJson, writer);
            }
            try (FileWriter writer = new FileWriter(overchargedStatusOutput)) {
                GSON.toJson(overchargedStatusJson, writer);
            }
            try (FileWriter writer = new FileWriter(overchargedGuardArmOutput)) {
                GSON.toJson(overchargedGuardArmJson, writer);
            }

            // Items are registered first, runes included, so the rune gate is notified right after
            // the item store receives the new runes.
            List<RawAsset<String>> itemAssets = new ArrayList<>();
            itemAssets.add(new RawAsset<>("Weapon_Mjolnir_Starky", output.toPath()));
            if (weaponCallerJson != null) {
                itemAssets.add(new RawAsset<>("Weapon_Mjolnir_Caller_Starky", callerOutput.toPath()));
            }
            if (weaponCallingJson != null) {
                itemAssets.add(new RawAsset<>("Weapon_Mjolnir_Calling_Starky", callingOutput.toPath()));
            }
            // Appends each rune whose template loaded, already written with the current lightning
            // damage and toggle state.
            itemAssets.addAll(writeRuneAssets(config, generatedAssets));

            // All four store calls here and the one in reloadRunes pass the same pack key string.
            Item.getAssetStore().loadBuffersWithKeys(
                    "StarkyMjolnir_DynamicDamages",
                    itemAssets,
                    AssetUpdateQuery.DEFAULT,
                    false
            );
            // Called only after the item store reload returned, matching the order in reloadRunes.
            MjolnirRuneGate.onRunesReloaded();

            // Asset names are the output file names without .json. The throw, force and guard-arm
            // assets go to the Interaction store, while the effect and stat go to their own stores
            // below.
            RawAsset<String> throwDamageAsset =
                        new RawAsset<>("Mjolnir_Throw_Damage", throwDamageOutput.toPath());
            RawAsset<String> throwImpactAsset =
                    new RawAsset<>("Mjolnir_Throw_Impact", throwImpactOutput.toPath());
            RawAsset<String> throwDamageOAsset =
                    new RawAsset<>("Mjolnir_Throw_Damage_O", throwDamageOOutput.toPath());
            RawAsset<String> throwImpactOAsset =
                    new RawAsset<>("Mjolnir_Throw_Impact_O", throwImpactOOutput.toPath());
            RawAsset<String> launchForceAsset =
                    new RawAsset<>("Mjolnir_Primary_Launch_Force_Internal", launchForceOutput.toPath());
            RawAsset<String> gliderForceAsset =
                    new RawAsset<>("Mjolnir_Primary_Glider_Launch_Next_Internal", gliderForceOutput.toPath());
            RawAsset<String> gliderForceOAsset =
                    new RawAsset<>("Mjolnir_Primary_Glider_Launch_O_Next_Internal", gliderForceOOutput.toPath());
            RawAsset<String> powerSwingKnockbackForceAsset =
                    new RawAsset<>("Mjolnir_PowerSwing_Thrust_Force_Internal", powerSwingKnockbackForceOutput.toPath());
            RawAsset<String> overchargedGuardArmAsset =
                    new RawAsset<>("Mjolnir_Overcharged_Guard_Arm", overchargedGuardArmOutput.toPath());
                Interaction.getAssetStore().loadBuffersWithKeys(
                    "StarkyMjolnir_DynamicDamages",
                    List.of(
                                    throwDamageAsset,
                                    throwImpactAsset,
                                    throwDamageOAsset,
                                    throwImpactOAsset,
                                    launchForceAsset,
                                gliderForceAsset,
                                gliderForceOAsset,
                            powerSwingKnockbackForceAsset,
                                    overchargedGuardArmAsset
                    ),
                    AssetUpdateQuery.DEFAULT,
                    false
                );

                RawAsset<String> overchargedEffectAsset =
                    new RawAsset<>("Mjolnir_Overcharged_Effect", overchargedEffectOutput.toPath());
                EntityEffect.getAssetStore().loadBuffersWithKeys(
                    "StarkyMjolnir_DynamicDamages",
                    List.of(overchargedEffectAsset),
                    AssetUpdateQuery.DEFAULT,
                    false
                );

                RawAsset<String> overchargedStatusAsset =
                    new RawAsset<>("MjolnirOverchargedStatus", overchargedStatusOutput.toPath());
                EntityStatType.getAssetStore().loadBuffersWithKeys(
                    "StarkyMjolnir_DynamicDamages",
                    List.of(overchargedStatusAsset),
                    AssetUpdateQuery.DEFAULT,
                    false
                );

            System.out.println("[Mjolnir] Reloaded Weapon_Mjolnir_Starky from " + output.getAbsolutePath());
            if (weaponCallerJson != null) {
                System.out.println("[Mjolnir] Reloaded Weapon_Mjolnir_Caller_Starky from " + callerOutput.getAbsolutePath());
            }
            if (weaponCallingJson != null) {
                System.out.println("[Mjolnir] Reloaded Weapon_Mjolnir_Calling_Starky from " + callingOutput.getAbsolutePath());
            }
            System.out.println("[Mjolnir] Reloaded throw and launch interactions from " + throwDamageOutput.getParentFile().getAbsolutePath());
            System.out.println("[Mjolnir] Reloaded overcharged duration assets with duration " + overchargedDuration);
            // Runs last, after every store reload and after the weapon JSON was cached, so the
            // companion's hook can read the regenerated values.
            notifyWanWeaponsIfPresent();

        } catch (Exception e) {
            // Any failure, such as an IOException mid-write or an asset store error, ends the run
            // here with only a stack trace; earlier writes and reloads are not rolled back.
            e.printStackTrace();
        }
    }

    /**
     * Returns the most recently regenerated Mjollnir item JSON, or null if not yet generated
     * or if the Wan integration is disabled.
     */
    public static String getCurrentBoostedMjolnirItemJson() {
        // With the integration flag off, null is returned even if a JSON was cached, so callers
        // cannot tell disabled from not yet generated.
        if (!MjolnirItemIds.WAN_INTEGRATION_ENABLED) {
            return null;
        }
        return lastBoostedWeaponJson;
    }

    /**
     * Whether the Wan's Wonder Weapons variant integration is enabled.
     */
    public static boolean isWanMjollnirIntegrationEnabled() {
        return MjolnirItemIds.WAN_INTEGRATION_ENABLED;
    }

    /**
     * Rewrites the active rune assets (Rune_Thunder / Rune_Bifrost) so the lightning damage
     * reflects the current config (Lightning Ability / Lightning Ability Overcharged), keeping
     * each rune's current on/off toggle embedded. Only runs when the rune state changed.
     */
    public static synchronized void reloadRunes() {
        // Skips all work unless MjolnirRuneGate reports a state change; synchronized so two calls
        // never write the rune files at the same time.
        if (!MjolnirRuneGate.stateChangedSinceLastReload()) {
            return;
        }
        try {
            MjolnirDamages config = ConfigManager.getDamageConfig();
            // Without a damage config there is no value to write, so the runes stay as last
            // loaded.
            if (config == null) {
                return;
            }
            List<RawAsset<String>> runes = writeRuneAssets(config, getGeneratedAssetsPath());
            // No rune template loaded, so the store is not called and onRunesReloaded is not
            // reached.
            if (runes.isEmpty()) {
                return;
            }
            Item.getAssetStore().loadBuffersWithKeys(
                    "StarkyMjolnir_DynamicDamages",
                    runes,
                    AssetUpdateQuery.DEFAULT,
                    false
            );
            // An exception from the store call above jumps to the catch and skips this
            // notification.
            MjolnirRuneGate.onRunesReloaded();
            System.out.println("[Mjolnir] Reloaded ability runes (Bifrost "
                    + MjolnirRuneGate.isRuneEnabled("Rune_Bifrost_Starky") + ", Thunder "
                    + MjolnirRuneGate.isRuneEnabled("Rune_Thunder_Starky") + ").");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the rune item assets with damage + the on/off Ability toggle applied; returns them. */
    private static List<RawAsset<String>> writeRuneAssets(MjolnirDamages config, Path generatedAssets)
            throws IOException {
        // Bifrost is processed before Thunder; a rune whose template is missing is skipped and
        // simply left out of the returned list.
        List<RawAsset<String>> assets = new ArrayList<>();
        String[][] runes = {
            {"Rune_Bifrost_Starky", RUNE_BIFROST_ASSET_PATH},
            {"Rune_Thunder_Starky", RUNE_THUNDER_ASSET_PATH}
        };
        for (String[] rune : runes) {
            JsonObject json = loadJsonFromResources(rune[1]);
            if (json == null) continue;
            JsonObject vars = json.getAsJsonObject("InteractionVars");
            // Only runes whose template already defines LightningAbility3_Damage get the lightning
            // values, and the _O key is written only if it exists too.
            if (vars != null && vars.has("LightningAbility3_Damage")) {
                applyDamage(vars, "LightningAbility3_Damage", config.get("Lightning Ability"));
                applyDamage(vars, "LightningAbility3_Damage_O", config.get("Lightning Ability Overcharged"));
            }
            // A disabled rune loses its whole Ability block in the written copy, while an enabled
            // one keeps the template's block; the toggle is read separately for each rune at write
            // time.
            if (!MjolnirRuneGate.isRuneEnabled(rune[0])) {
                json.remove("Ability");
            }
            // Unlike the template path, the output drops the Rune subfolder, for example
            // Rune_Thunder_Starky.json lands directly under Server/Item/Items.
            File out = generatedAssets
                    .resolve("Server").resolve("Item").resolve("Items")
                    .resolve(rune[0] + ".json").toFile();
            out.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(out)) {
                GSON.toJson(json, writer);
            }
            assets.add(new RawAsset<>(rune[0], out.toPath()));
        }
        return assets;
    }

    /**
     * Reflectively pings the optional WansWonderWeapon companion mod (if loaded) so it
     * re-syncs its Mjollnir variants after damage regeneration. Compile-time independent.
     */
    private static void notifyWanWeaponsIfPresent() {
        // Wan integration disabled: skip re-syncing variants.
        if (!MjolnirItemIds.WAN_INTEGRATION_ENABLED) {
            return;
        }
        try {
            PluginManager pluginManager = PluginManager.get();
            if (pluginManager == null) {
                return;
            }
            // Only a loaded JavaPlugin instance is used; a missing plugin or one of another type
            // returns quietly without logging.
            Object plugin = pluginManager.getPlugin(WANS_WONDER_WEAPON_ID);
            if (!(plugin instanceof JavaPlugin javaPlugin)) {
                return;
            }
            ClassLoader cl = javaPlugin.getClassLoader();
            // Resolved and initialized through the companion's own class loader, then its static
            // no-argument onMjolnirRegenerated is invoked with a null receiver.
            Class<?> hook = Class.forName(WAN_HOOK_CLASS, true, cl);
            hook.getMethod("onMjolnirRegenerated").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException missing) {
            // Companion mod present but its hook absent: log once, not every reload.
            if (!wanHookMissingLogged) {
                wanHookMissingLogged = true;
                System.out.println("[Mjolnir] WansWonderWeapon present but " + WAN_HOOK_CLASS
                        + ".onMjolnirRegenerated() not found; skipping Mjollnir variant re-sync.");
            }
        } catch (Throwable t) {
            // Any other failure, including an exception thrown inside the hook and wrapped by
            // reflection, is logged on every regeneration with only its message.
            System.out.println("[Mjolnir] Failed to notify WansWonderWeapon of damage regeneration: "
                    + t.getMessage());
        }
    }

    private static Path getGeneratedAssetsPath() {
        // The writers and clearGeneratedAssets all use this one folder, so clearing it removes
        // every file generateAndReload and reloadRunes created.
        return ConfigManager.getGeneratedAssetsFolder().toPath();
    }

    /**
     * Returns null rather than throwing for a missing resource, malformed JSON or a top-level
     * value that is not an object, which is why every caller null-checks the result.
     */
    private static JsonObject loadJsonFromResources(String path) {
        try (InputStream stream = MjolnirDamageAssetGenerator.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(stream)).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only the first entry of the named var's Interactions array is patched, and only when it is
     * an object with a DamageCalculator; later entries keep their template damage. Example:
     * Swing_Up_Damage with config 12.5 sets one field of
     * Interactions[0].DamageCalculator.BaseDamage to 12.5.
     */
    private static void applyDamage(JsonObject vars, String key, double newDamage) {
        if (!vars.has(key)) return;

        JsonObject interaction = vars.getAsJsonObject(key);
        JsonArray interactions = interaction.getAsJsonArray("Interactions");

        if (interactions == null || interactions.isEmpty()) return;

        JsonElement first = interactions.get(0);
        if (!first.isJsonObject()) return;

        JsonObject interactionObj = first.getAsJsonObject();
        if (!interactionObj.has("DamageCalculator")) return;

        JsonObject damageCalc =
                interactionObj.getAsJsonObject("DamageCalculator");

        // A missing BaseDamage yields null here, which writeBaseDamageValue ignores.
        JsonObject baseDamage =
                damageCalc.getAsJsonObject("BaseDamage");

        writeBaseDamageValue(baseDamage, newDamage);
    }

    /**
     * Throw templates carry DamageCalculator on the root object rather than inside an Interactions
     * array, so applyDamage's lookup path does not fit them; a template without it is left
     * unchanged.
     */
    private static void applyThrowDamage(JsonObject throwDamage, double newDamage) {
        JsonObject damageCalc = throwDamage.getAsJsonObject("DamageCalculator");
        if (damageCalc == null) {
            return;
        }

        JsonObject baseDamage = damageCalc.getAsJsonObject("BaseDamage");
        writeBaseDamageValue(baseDamage, newDamage);
    }

    /**
     * Area impact damage is a plain number at Config.EntityDamage; negatives clamp to 0, and a
     * template without Config is left alone.
     */
    private static void applyThrowImpactDamage(JsonObject throwImpact, double newDamage) {
        JsonObject config = throwImpact.getAsJsonObject("Config");
        if (config == null) {
            return;
        }

        config.addProperty("EntityDamage", Math.max(0.0D, newDamage));
    }

    /**
     * Overwrites exactly one field, picked in this order: Physical, then Elemental, then the first
     * numeric entry in iteration order, else a new Physical. Example: {Fire: 8} with 20 becomes
     * {Fire: 20}, and {} becomes {Physical: 20}; any other damage types already present keep their
     * template values.
     */
    private static void writeBaseDamageValue(JsonObject baseDamage, double newDamage) {
        if (baseDamage == null) {
            return;
        }

        // Negative configured damage clamps to 0, for example -3 is written as 0.0.
        double normalizedDamage = Math.max(0.0D, newDamage);
        if (baseDamage.has("Physical")) {
            baseDamage.addProperty("Physical", normalizedDamage);
            return;
        }

        if (baseDamage.has("Elemental")) {
            baseDamage.addProperty("Elemental", normalizedDamage);
            return;
        }

        for (Map.Entry<String, JsonElement> entry : baseDamage.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                baseDamage.addProperty(entry.getKey(), normalizedDamage);
                return;
            }
        }

        baseDamage.addProperty("Physical", normalizedDamage);
    }

    /**
     * Sets or adds a root Force field, floored at 0.
     */
    private static void applyForce(JsonObject interactionJson, double newForce) {
        if (interactionJson == null) {
            return;
        }

        interactionJson.addProperty("Force", Math.max(0.0D, newForce));
    }

    /**
     * Flooring at 0.1 keeps a zero or negative config from producing a non-positive effect
     * Duration.
     */
    private static void applyOverchargedDuration(JsonObject effectJson, double newDuration) {
        if (effectJson == null) {
            return;
        }

        effectJson.addProperty("Duration", Math.max(0.1D, newDuration));
    }

    /**
     * The overcharged status takes the duration as the Interval of its first Regenerating entry;
     * if that array is missing, empty or starts with a non-object, nothing changes.
     */
    private static void applyOverchargedStatusInterval(JsonObject statJson, double newDuration) {
        if (statJson == null) {
            return;
        }

        JsonArray regenerating = statJson.getAsJsonArray("Regenerating");
        if (regenerating == null || regenerating.isEmpty() || !regenerating.get(0).isJsonObject()) {
            return;
        }

        JsonObject first = regenerating.get(0).getAsJsonObject();
        first.addProperty("Interval", Math.max(0.1D, newDuration));
    }

    /**
     * Uses the same 0.1 floor as the effect, so the guard arm and the effect always get the same
     * length.
     */
    private static void applyOverchargedGuardArmDuration(JsonObject interactionJson, double newDuration) {
        if (interactionJson == null) {
            return;
        }

        interactionJson.addProperty("Duration", Math.max(0.1D, newDuration));
    }

    /**
     * Only checks that PluginManager returns a plugin for the id. It is evaluated once per
     * generateAndReload, so a plugin loaded later takes effect only after another regeneration.
     */
    private static boolean isEndlessLevelingActive() {
        PluginManager pluginManager = PluginManager.get();
        return pluginManager != null && pluginManager.getPlugin(ENDLESS_LEVELING_ID) != null;
    }

    /**
     * Follows Weapon.StatModifiers.SignatureEnergy[0].Amount and stops silently at the first
     * missing step, so items without that structure keep their values.
     */
    private static void applySignatureEnergyMax(JsonObject weaponJson, int amount) {
        if (weaponJson == null) {
            return;
        }

        JsonObject weapon = weaponJson.getAsJsonObject("Weapon");
        if (weapon == null) {
            return;
        }

        JsonObject statModifiers = weapon.getAsJsonObject("StatModifiers");
        if (statModifiers == null) {
            return;
        }

        JsonArray signatureEnergy = statModifiers.getAsJsonArray("SignatureEnergy");
        if (signatureEnergy == null || signatureEnergy.isEmpty() || !signatureEnergy.get(0).isJsonObject()) {
            return;
        }

        JsonObject first = signatureEnergy.get(0).getAsJsonObject();
        first.addProperty("Amount", amount);
    }

    /**
     * Depth-first walk over every object and array in the item; primitives and nulls end the
     * recursion. The retype happens before the object's children are visited, and addProperty only
     * replaces the existing Type value, so the keySet loop afterwards sees the same keys.
     */
    private static void normalizeStaminaInteractions(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                normalizeStaminaInteractions(child);
            }
            return;
        }

        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();

        if (isStaminaStatsCondition(object)) {
            object.addProperty("Type", "StarkyStatsCondition");
        } else if (isStaminaChangeStat(object)) {
            object.addProperty("Type", "StarkyChangeStat");
        }

        for (String key : object.keySet()) {
            normalizeStaminaInteractions(object.get(key));
        }
    }

    /**
     * Matches only a StatsCondition whose Costs object has a Stamina entry; other StatsCondition
     * nodes keep their type.
     */
    private static boolean isStaminaStatsCondition(JsonObject object) {
        if (!object.has("Type")) {
            return false;
        }

        if (!"StatsCondition".equals(object.get("Type").getAsString())) {
            return false;
        }

        if (!object.has("Costs") || !object.get("Costs").isJsonObject()) {
            return false;
        }

        return object.getAsJsonObject("Costs").has("Stamina");
    }

    /**
     * Same test for a ChangeStat with a Stamina key in its StatModifiers object; a node can match
     * at most one of the two checks because the Type strings differ.
     */
    private static boolean isStaminaChangeStat(JsonObject object) {
        if (!object.has("Type")) {
            return false;
        }

        if (!"ChangeStat".equals(object.get("Type").getAsString())) {
            return false;
        }

        if (!object.has("StatModifiers") || !object.get("StatModifiers").isJsonObject()) {
            return false;
        }

        return object.getAsJsonObject("StatModifiers").has("Stamina");
    }
}
