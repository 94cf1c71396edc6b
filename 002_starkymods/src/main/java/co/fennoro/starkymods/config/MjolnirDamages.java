/*
 * Holds the damage settings as a Gson-mapped object. It has a map from attack key to damage that
 * keeps insertion order, boxed force and duration values, and compatibility flags. get reads one
 * map entry and clamps negative values to zero. When it clamps, it rewrites the map and saves
 * through ConfigManager, so a read can write to disk.
 */
package co.fennoro.starkymods.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MjolnirDamages {
    // Top-level comment for documentation
    public String comment = "If you wish, you can customize the damage inflicted by each attack of Mjolnir to your liking.";

    // Damage value per attack key
    public Map<String, Double> damages = new LinkedHashMap<>();

    /**
     * The comment-text fields have no SerializedName, so Gson uses their Java names as keys.
     */
    public String overchargedDurationComment;
    @SerializedName("Overcharged Duration")
    public Double overchargedDuration;

    public String launchForcesComment;
    @SerializedName("Launcher Force")
    public Double launcherForce;
    @SerializedName("Glider Force")
    public Double gliderForce;
    @SerializedName("PowerSwing Knockback Force")
    public Double powerSwingKnockbackForce;
    @SerializedName("Mod Compatibility")
    public Boolean modCompatibility;
    @SerializedName("Note")
    public List<String> modCompatibilityNote = new ArrayList<>();
    /**
     * This boxed flag is read and written under its own key, separate from modCompatibility.
     */
    @SerializedName("Disable Compatibility Profiles")
    public Boolean legacyDisableCompatibilityProfiles;

    // Returns the damage for a key, resetting and saving negative values as 0
    public double get(String key) {

        // A missing key reads as 0.0. A stored -5.0 is replaced with 0.0 in the map, saved, and
        // returned as 0.0, while a positive value is returned unchanged.
        double damage = damages.getOrDefault(key, 0.0);
        // Negative value check
        if (damage < 0.0) {
            damages.put(key, 0.0);
            // The save runs on every read that finds a negative value, before the method returns.
            ConfigManager.saveDamages();
            return 0.0;
        }
        return damage;
    }
}
