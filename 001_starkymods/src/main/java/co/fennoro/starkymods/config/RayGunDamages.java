package co.fennoro.starkymods.config;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson-mapped damage settings, kept in raygundamages.json. The LinkedHashMap keeps the keys in
 * the order they are written.
 */
public class RayGunDamages {
    // Top-level comment for documentation
    public String comment = "If you wish, you can customize the damage inflicted by each RayGun attack to your liking.";

    // Damage value per attack key
    public Map<String, Double> damages = new LinkedHashMap<>();

    /**
     * Seconds a Pack-A-Punch lasts. Null when the file lacks the key, which reads as the default.
     */
    @SerializedName("Pack-A-Punch Duration")
    public Integer packAPunchDuration = 30;

    public RayGunDamages() {
        damages.put("RayGun Shot", 20.0);
        damages.put("Pack-A-Punched RayGun Shot", 45.0);
        damages.put("RayGun Melee", 8.0);
    }

    /**
     * A missing key reads as 0.0.
     */
    public double get(String key) {
        Double damage = damages.get(key);
        return damage == null ? 0.0 : damage;
    }

    public int getPackAPunchDuration() {
        return packAPunchDuration == null ? 30 : packAPunchDuration;
    }
}
