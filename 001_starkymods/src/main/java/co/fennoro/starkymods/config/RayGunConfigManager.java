package co.fennoro.starkymods.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Loads and saves rayguncraft.json: the two craft blocks, the weapon's durability and ammo, and
 * the configured weapon and ammo recipes. A missing file is written with the defaults.
 */
public final class RayGunConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String WEAPON_RECIPE_ID = "Weapon_RayGun_Starky_Recipe_Generated_0";
    private static final String AMMO_RECIPE_ID = "Weapon_RayGun_Ammo_Recipe_Generated_0";

    /**
     * Null until init() runs, or when the file could not be read.
     */
    private static volatile RayGunCraftConfig config;

    private RayGunConfigManager() {
    }

    public static void init() {
        config = readOrCreate(RayGunConfigPaths.getCraftConfigFile(), RayGunCraftConfig.class);
    }

    /**
     * Reads the file again. The loaded config is replaced only when the file parses, so a broken
     * edit keeps the last good one.
     */
    public static boolean reloadIfValid() {
        RayGunCraftConfig reloaded = read(RayGunConfigPaths.getCraftConfigFile(), RayGunCraftConfig.class);
        if (reloaded == null) {
            return false;
        }
        config = reloaded;
        return true;
    }

    public static RayGunCraftConfig getConfig() {
        return config;
    }

    public static String getWeaponRecipeId() {
        return WEAPON_RECIPE_ID;
    }

    public static String getAmmoRecipeId() {
        return AMMO_RECIPE_ID;
    }

    /**
     * True means crafting the weapon is blocked. A null setting allows crafting.
     */
    public static boolean loadBlockState() {
        return config != null && Boolean.FALSE.equals(config.allowRayGunCrafting);
    }

    public static boolean loadAmmoBlockState() {
        return config != null && Boolean.FALSE.equals(config.allowRayGunAmmoCrafting);
    }

    public static void saveBlockState(boolean blocked) {
        if (config != null) {
            config.allowRayGunCrafting = !blocked;
            write(RayGunConfigPaths.getCraftConfigFile(), config);
        }
    }

    public static void saveAmmoBlockState(boolean blocked) {
        if (config != null) {
            config.allowRayGunAmmoCrafting = !blocked;
            write(RayGunConfigPaths.getCraftConfigFile(), config);
        }
    }

    /**
     * Writes a new instance of the type when the file is missing. Null when the file exists but
     * cannot be read.
     */
    static <T> T readOrCreate(File file, Class<T> type) {
        if (!file.exists()) {
            try {
                T defaults = type.getDeclaredConstructor().newInstance();
                write(file, defaults);
                System.out.println("[RayGun] Created " + file.getName() + " with default values.");
                return defaults;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return read(file, type);
    }

    static <T> T read(File file, Class<T> type) {
        try (Reader reader = new FileReader(file)) {
            T value = GSON.fromJson(reader, type);
            if (value == null) {
                System.out.println("[RayGun] " + file.getName() + " is empty.");
            }
            return value;
        } catch (Exception e) {
            System.out.println("[RayGun] Could not read " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    static void write(File file, Object value) {
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(value, writer);
        } catch (IOException e) {
            System.out.println("[RayGun] Could not write " + file.getName() + ": " + e.getMessage());
        }
    }
}
