package co.fennoro.starkymods.config;

import co.fennoro.starkymods.StarkyMjolnir;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Loads and saves the four Mjolnir config files in the plugin's data folder: mjolnirconfig.json
 * (MjolnirConfig), mjolnircontrols.json (MjolnirControls), mjolnirdamages.json (MjolnirDamages)
 * and mjolnircraft.json (MjolnirCraft). A missing file is written with the defaults. A reload
 * replaces the loaded object whole, so readers on other threads see either the old or the new one.
 */
public final class ConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The craft file's ingredients are IngredientConfig objects, whose fields this naming policy
     * writes as "ItemId" and "Quantity". Every other craft field names its key explicitly.
     */
    private static final Gson CRAFT_GSON = new GsonBuilder()
            .setPrettyPrinting()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();
    private static final String MJOLNIR_RECIPE_ID = "Weapon_Mjolnir_Starky_Recipe_Generated_0";

    /**
     * Each is null until init() runs, or when its file could not be read.
     */
    private static volatile MjolnirConfig mainConfig;
    private static volatile MjolnirControls controls;
    private static volatile MjolnirDamages damageConfig;
    private static volatile MjolnirCraft craftConfig;

    private ConfigManager() {
    }

    public static void init() {
        getConfigFolder().mkdirs();
        mainConfig = readOrCreate(getMainConfigFile(), MjolnirConfig.class, MjolnirConfig::new, GSON);
        controls = readOrCreate(getControlsConfigFile(), MjolnirControls.class, MjolnirControls::new, GSON);
        damageConfig = readOrCreate(getDamageConfigFile(), MjolnirDamages.class, ConfigManager::createDefaultDamages, GSON);
        craftConfig = readOrCreate(getCraftConfigFile(), MjolnirCraft.class, MjolnirCraft::new, CRAFT_GSON);
    }

    /**
     * The plugin's data folder. Needs the plugin to be constructed, since the folder is the one the
     * server gave it.
     */
    public static File getConfigFolder() {
        return StarkyMjolnir.getInstance().getDataDirectory().toFile();
    }

    /**
     * A folder of its own inside the data folder: the damage asset generator deletes it with
     * everything in it before its first run.
     */
    public static File getGeneratedAssetsFolder() {
        return new File(getConfigFolder(), "GeneratedAssets");
    }

    public static File getMainConfigFile() {
        return new File(getConfigFolder(), "mjolnirconfig.json");
    }

    public static File getControlsConfigFile() {
        return new File(getConfigFolder(), "mjolnircontrols.json");
    }

    public static File getDamageConfigFile() {
        return new File(getConfigFolder(), "mjolnirdamages.json");
    }

    public static File getCraftConfigFile() {
        return new File(getConfigFolder(), "mjolnircraft.json");
    }

    public static MjolnirConfig getMainConfig() {
        return mainConfig;
    }

    public static MjolnirControls getControls() {
        return controls;
    }

    public static MjolnirDamages getDamageConfig() {
        return damageConfig;
    }

    /**
     * The craft config, which holds the recipe and the weapon's durability.
     */
    public static MjolnirCraft getConfig() {
        return craftConfig;
    }

    public static String getMjolnirRecipeId() {
        return MJOLNIR_RECIPE_ID;
    }

    // -------------------------------------------------------------------------
    // Reload and save. A reload replaces the loaded config only when the file parses, so a broken
    // edit keeps the last good one. A save writes the loaded config and does nothing without one.
    // -------------------------------------------------------------------------

    public static boolean reloadMainConfigIfValid() {
        MjolnirConfig reloaded = read(getMainConfigFile(), MjolnirConfig.class, GSON);
        if (reloaded == null) {
            return false;
        }
        mainConfig = reloaded;
        return true;
    }

    public static boolean reloadControlsIfValid() {
        MjolnirControls reloaded = read(getControlsConfigFile(), MjolnirControls.class, GSON);
        if (reloaded == null) {
            return false;
        }
        controls = reloaded;
        return true;
    }

    public static boolean reloadDamagesIfValid() {
        MjolnirDamages reloaded = read(getDamageConfigFile(), MjolnirDamages.class, GSON);
        if (reloaded == null) {
            return false;
        }
        damageConfig = reloaded;
        return true;
    }

    public static boolean reloadCraftIfValid() {
        MjolnirCraft reloaded = read(getCraftConfigFile(), MjolnirCraft.class, CRAFT_GSON);
        if (reloaded == null) {
            return false;
        }
        craftConfig = reloaded;
        return true;
    }

    public static void saveMainConfig() {
        MjolnirConfig config = mainConfig;
        if (config != null) {
            write(getMainConfigFile(), config, GSON);
        }
    }

    public static void saveControls() {
        MjolnirControls config = controls;
        if (config != null) {
            write(getControlsConfigFile(), config, GSON);
        }
    }

    /**
     * Also called from gameplay threads when MjolnirDamages.get() resets a negative value, so the
     * damage hot-reload service is told first that this write is the plugin's own.
     */
    public static void saveDamages() {
        MjolnirDamages config = damageConfig;
        if (config == null) {
            return;
        }
        StarkyMjolnir plugin = StarkyMjolnir.getInstance();
        if (plugin != null) {
            plugin.markInternalDamageConfigWrite();
        }
        write(getDamageConfigFile(), config, GSON);
    }

    // -------------------------------------------------------------------------
    // Main config (mjolnirconfig.json). A null setting, or no loaded config, counts as enabled.
    // -------------------------------------------------------------------------

    /**
     * True means crafting Mjolnir is blocked.
     */
    public static boolean loadBlockState() {
        MjolnirConfig config = mainConfig;
        return config != null && Boolean.FALSE.equals(config.allowMjolnirCrafting);
    }

    public static void saveBlockState(boolean blocked) {
        MjolnirConfig config = mainConfig;
        if (config != null) {
            config.allowMjolnirCrafting = !blocked;
            write(getMainConfigFile(), config, GSON);
        }
    }

    public static boolean isSignatureEnergyKeepOnSwapEnabled() {
        return isEnabled(config -> config.mjolnirKeepsSignatureEnergyWhenSwapped);
    }

    public static boolean isWeatherBonusForMjolnirEnabled() {
        return isEnabled(config -> config.weatherBonusForMjolnir);
    }

    public static boolean isPlacedMjolnirHealingEnabled() {
        return isEnabled(config -> config.placedMjolnirHealing);
    }

    public static boolean isBifrostTeleportsNearbyPlayersEnabled() {
        return isEnabled(config -> config.bifrostTeleportsNearbyPlayers);
    }

    public static boolean isPowerSwingBlockBreakingEnabled() {
        return isEnabled(config -> config.allowPowerSwingToBreakBlocks);
    }

    public static boolean isUpdatesCheckMessageEnabled() {
        return isEnabled(config -> config.updatesCheckMessage);
    }

    /**
     * Maps an interaction id to its attack toggle. Ids that no toggle covers are always enabled.
     */
    public static boolean isConfigCheckedInteractionEnabled(String interactionId) {
        if (interactionId == null) {
            return true;
        }
        return switch (interactionId) {
            case "Mjolnir_Guard_Wield_StaminaCondition" -> isEnabled(config -> config.wieldBlock);
            case "Mjolnir_Jump_Hit_OSC" -> isEnabled(config -> config.jumpAttack);
            case "Root_Mjolnir_WhirlWind_Stun_Crouch" -> isEnabled(config -> config.whirlwindStunSpin);
            case "Mjolnir_Charging_Spin_Loop",
                    "MjolnirConfigCheck.Mjolnir_Charging_Spin_Loop",
                    "Mjolnir_Charging_Spin_Loop_ConfigTarget" -> isEnabled(config -> config.chargingSpinAttack);
            case "Mjolnir_Primary_Launch_OSC" -> isEnabled(config -> config.launch);
            case "Root_Mjolnir_Throw_Aim_Homing_Alt" -> isEnabled(config -> config.throwAttack);
            case "Mjolnir_Primary_Glider_Launch_OSC" -> isEnabled(config -> config.glider);
            case "Mjolnir_Downstrike_OSC" -> isEnabled(config -> config.downstrike);
            case "Mjolnir_PowerSwing" -> isEnabled(config -> config.powerSwing);
            case "Root_Mjolnir_Lightning_Ability3_Mana" -> isEnabled(config -> config.castLightning);
            case "Root_Mjolnir_LightningStrike_Ability3_Mana" -> isEnabled(config -> config.castLightningStrikes);
            case "Mjolnir_Signature_Groundslam_OSC" -> isEnabled(config -> config.thorGroundslam);
            case "Root_Mjolnir_Bifrost_Teleport" -> isEnabled(config -> config.bifrostTunnel);
            case "Mjolnir_Overcharged_Ready_Guard" -> isEnabled(config -> config.overchargedMode);
            case "Mjolnir_Stand",
                    "Root_Mjolnir_Stand",
                    "MjolnirConfigCheck.Root_Mjolnir_Stand" -> isEnabled(config -> config.placeMjolnir);
            default -> true;
        };
    }

    private static boolean isEnabled(Function<MjolnirConfig, Boolean> setting) {
        MjolnirConfig config = mainConfig;
        if (config == null) {
            return true;
        }
        Boolean value = setting.apply(config);
        return value == null || value;
    }

    // -------------------------------------------------------------------------
    // Controls (mjolnircontrols.json)
    // -------------------------------------------------------------------------

    /**
     * Which control runs when the key that the source control has by default is used. An id that
     * is not one of the controls is returned as it is. Otherwise the result is the first control,
     * in definition order, whose configured binding is the source's default binding, or null when
     * no control is bound to that key.
     */
    public static String resolveConfiguredControlTarget(String sourceInteractionId) {
        MjolnirControls.ControlDefinition source = MjolnirControls.findDefinitionByInteractionId(sourceInteractionId);
        if (source == null) {
            return sourceInteractionId;
        }
        for (MjolnirControls.ControlDefinition definition : MjolnirControls.getDefinitions()) {
            if (source.defaultBinding.equals(getConfiguredBinding(definition))) {
                return definition.interactionId;
            }
        }
        return null;
    }

    /**
     * The root interaction that runs the control, or null for a null id or one that is not a
     * control.
     */
    public static String getControlExecutionRootId(String targetInteractionId) {
        MjolnirControls.ControlDefinition definition = MjolnirControls.findDefinitionByInteractionId(targetInteractionId);
        return definition == null ? null : definition.executionRootId;
    }

    /**
     * A missing binding, or one that is not among the control's allowed bindings, reads as the
     * control's default binding.
     */
    private static String getConfiguredBinding(MjolnirControls.ControlDefinition definition) {
        MjolnirControls config = controls;
        String binding = config == null ? null : config.getBindingForInteraction(definition.interactionId);
        return binding != null && definition.allowedBindings.contains(binding) ? binding : definition.defaultBinding;
    }

    // -------------------------------------------------------------------------
    // Damages (mjolnirdamages.json)
    // -------------------------------------------------------------------------

    /**
     * "Mod Compatibility" decides; a file that only has the older "Disable Compatibility Profiles"
     * is read the inverse way. False without a loaded config, so an unreadable file is never
     * overwritten by a profile.
     */
    public static boolean isDamageCompatibilityProfileEnabled() {
        MjolnirDamages config = damageConfig;
        if (config == null) {
            return false;
        }
        if (config.modCompatibility != null) {
            return config.modCompatibility;
        }
        return !Boolean.TRUE.equals(config.legacyDisableCompatibilityProfiles);
    }

    /**
     * Rewrites mjolnirdamages.json with the damages, forces and overcharged duration of the
     * profile and makes them the loaded config. No profile has values of its own yet: every one
     * writes the bundled defaults, so edits stay only while "Mod Compatibility" is false. The file's
     * "Mod Compatibility" switch is kept.
     */
    public static void applyDamageCompatibilityProfile(MjolnirDamageCompatibilityProfile profile) {
        MjolnirDamages updated = createDefaultDamages();
        MjolnirDamages current = damageConfig;
        if (current != null && current.modCompatibility != null) {
            updated.modCompatibility = current.modCompatibility;
        }
        damageConfig = updated;
        write(getDamageConfigFile(), updated, GSON);
        System.out.println("[Mjolnir] Wrote damage compatibility profile " + profile + " to " + getDamageConfigFile().getName() + ".");
    }

    /**
     * The defaults match the values in the bundled Mjolnir item and interaction assets.
     */
    private static MjolnirDamages createDefaultDamages() {
        MjolnirDamages damages = new MjolnirDamages();
        damages.damages.put("Swing 1", 18.0);
        damages.damages.put("Swing 1 Overcharged", 27.0);
        damages.damages.put("Swing 2 and Swing 4", 16.0);
        damages.damages.put("Swing 2 and Swing 4 Overcharged", 24.0);
        damages.damages.put("Swing 3", 18.0);
        damages.damages.put("Swing 3 Overcharged", 27.0);
        damages.damages.put("Spin Swing 5", 22.0);
        damages.damages.put("Spin Swing 5 Overcharged", 33.0);
        damages.damages.put("Swing 6", 26.0);
        damages.damages.put("Swing 6 Overcharged", 39.0);
        damages.damages.put("Jump Hit", 24.0);
        damages.damages.put("Jump Hit Overcharged", 36.0);
        damages.damages.put("Launch", 20.0);
        damages.damages.put("Launch Overcharged", 30.0);
        damages.damages.put("Overcharged Activation", 30.0);
        damages.damages.put("Charging Spin", 12.0);
        damages.damages.put("Charging Spin Overcharged", 18.0);
        damages.damages.put("PowerSwing", 40.0);
        damages.damages.put("Flip Downstrike", 30.0);
        damages.damages.put("Flip Downstrike Overcharged", 45.0);
        damages.damages.put("Lightning Ability", 35.0);
        damages.damages.put("Lightning Ability Overcharged", 50.0);
        damages.damages.put("Groundslam", 40.0);
        damages.damages.put("Groundslam Overcharged", 60.0);
        damages.damages.put("Groundslam Lightnings 1, 2 and 3", 20.0);
        damages.damages.put("Groundslam Lightnings 1, 2 and 3 Overcharged", 30.0);
        damages.damages.put("Groundslam Lightning 4", 35.0);
        damages.damages.put("Groundslam Lightning 4 Overcharged", 50.0);
        damages.damages.put("Cap's Shield Left Hand Swing", 14.0);
        damages.damages.put("Cap's Shield Left Hand Long Spin Swing", 18.0);
        damages.damages.put("Throw", 25.0);
        damages.damages.put("Area Throw", 15.0);
        damages.damages.put("Throw Overcharged", 38.0);
        damages.damages.put("Area Throw Overcharged", 22.0);
        damages.overchargedDurationComment = "How long Overcharged Mode lasts, in seconds.";
        damages.overchargedDuration = 180.0;
        damages.launchForcesComment = "How hard Launch, Glider and PowerSwing push.";
        damages.launcherForce = 20.0;
        damages.gliderForce = 25.0;
        damages.powerSwingKnockbackForce = 15.0;
        damages.modCompatibility = true;
        damages.modCompatibilityNote = new ArrayList<>(List.of(
                "With Mod Compatibility true, the values above are rewritten at start for the mods that are loaded.",
                "Set it to false to keep your own values."));
        return damages;
    }

    // -------------------------------------------------------------------------
    // Craft (mjolnircraft.json)
    // -------------------------------------------------------------------------

    /**
     * False without a loaded craft config, so an unreadable file is never rewritten by a profile.
     */
    public static boolean isCraftCompatibilityProfileEnabled() {
        MjolnirCraft config = craftConfig;
        return config != null && !Boolean.FALSE.equals(config.modCompatibility);
    }

    /**
     * True when the saved recipe has to be crafted at the Endgame&QoL bench.
     */
    public static boolean hasEndgameBenchRequirement() {
        MjolnirCraft config = craftConfig;
        return config != null
                && config.mjolnirRecipe != null
                && config.mjolnirRecipe.bench != null
                && MjolnirCraft.ENDGAME_BENCH_ID.equalsIgnoreCase(config.mjolnirRecipe.bench.id);
    }

    /**
     * A new craft config with the default recipe and durability, for saveCraftFromUi.
     */
    public static MjolnirCraft createDefaultCraftConfigSnapshot() {
        return new MjolnirCraft();
    }

    /**
     * Writes the given craft config to mjolnircraft.json. The loaded config changes only on the
     * next reloadCraftIfValid().
     */
    public static void saveCraftFromUi(MjolnirCraft snapshot) {
        if (snapshot != null) {
            write(getCraftConfigFile(), snapshot, CRAFT_GSON);
        }
    }

    /**
     * Puts the recipe on the profile's bench: the Endgame&QoL bench for ENDGAME, the default bench
     * for DEFAULT. The other recipe values are kept. Returns true when the config had to change;
     * only then is mjolnircraft.json written.
     */
    public static boolean applyCraftCompatibilityProfile(MjolnirCraftCompatibilityProfile profile) {
        MjolnirCraft config = craftConfig;
        if (config == null || profile == null) {
            return false;
        }
        if (config.mjolnirRecipe == null) {
            config.mjolnirRecipe = MjolnirCraft.RecipeConfig.defaults();
        }
        MjolnirCraft.BenchConfig bench = new MjolnirCraft.BenchConfig();
        if (profile == MjolnirCraftCompatibilityProfile.ENDGAME) {
            bench.id = MjolnirCraft.ENDGAME_BENCH_ID;
        }
        if (CRAFT_GSON.toJsonTree(bench).equals(CRAFT_GSON.toJsonTree(config.mjolnirRecipe.bench))) {
            return false;
        }
        config.mjolnirRecipe.bench = bench;
        write(getCraftConfigFile(), config, CRAFT_GSON);
        return true;
    }

    // -------------------------------------------------------------------------
    // Files
    // -------------------------------------------------------------------------

    /**
     * Writes the defaults when the file is missing. Null when the file exists but cannot be read.
     */
    private static <T> T readOrCreate(File file, Class<T> type, Supplier<T> defaults, Gson gson) {
        if (!file.exists()) {
            T value = defaults.get();
            write(file, value, gson);
            System.out.println("[Mjolnir] Created " + file.getName() + " with default values.");
            return value;
        }
        return read(file, type, gson);
    }

    private static <T> T read(File file, Class<T> type, Gson gson) {
        try (Reader reader = new FileReader(file)) {
            T value = gson.fromJson(reader, type);
            if (value == null) {
                System.out.println("[Mjolnir] " + file.getName() + " is empty.");
            }
            return value;
        } catch (Exception e) {
            System.out.println("[Mjolnir] Could not read " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized, since gameplay threads, the generator thread and commands can save at once.
     */
    private static synchronized void write(File file, Object value, Gson gson) {
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(value, writer);
        } catch (IOException e) {
            System.out.println("[Mjolnir] Could not write " + file.getName() + ": " + e.getMessage());
        }
    }
}
