package co.fennoro.starkymods.config;

/**
 * Loads raygundamages.json, writing it with the default damages when missing.
 */
public final class RayGunDamageConfigManager {

    private static volatile RayGunDamages damageConfig;

    private RayGunDamageConfigManager() {
    }

    public static void init() {
        damageConfig = RayGunConfigManager.readOrCreate(RayGunConfigPaths.getDamageConfigFile(), RayGunDamages.class);
    }

    /**
     * The loaded config is replaced only when the file parses.
     */
    public static boolean reloadIfValid() {
        RayGunDamages reloaded = RayGunConfigManager.read(RayGunConfigPaths.getDamageConfigFile(), RayGunDamages.class);
        if (reloaded == null) {
            return false;
        }
        damageConfig = reloaded;
        return true;
    }

    public static RayGunDamages getDamageConfig() {
        return damageConfig;
    }
}
