package co.fennoro.starkymods.config;

import co.fennoro.starkymods.StarkyRayGun;

import java.io.File;
import java.nio.file.Path;

/**
 * Where the RayGun files live: the plugin's data folder holds the config files and the ammo
 * saves, and a folder of its own inside it holds the generated asset overrides.
 */
public final class RayGunConfigPaths {

    private RayGunConfigPaths() {
    }

    /**
     * Needs the plugin to be constructed, since the folder is the one the server gave it.
     */
    public static File getFolder() {
        return StarkyRayGun.getInstance().getDataDirectory().toFile();
    }

    public static File getCraftConfigFile() {
        return new File(getFolder(), "rayguncraft.json");
    }

    public static File getDamageConfigFile() {
        return new File(getFolder(), "raygundamages.json");
    }

    public static Path getGeneratedAssetsFolder() {
        return getFolder().toPath().resolve("GeneratedAssets");
    }
}
