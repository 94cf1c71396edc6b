/*
 * Holds only a damage map, in a HashMap, so unlike MjolnirDamages it does not keep entry order.
 */
package co.fennoro.starkymods.config;

import java.util.HashMap;
import java.util.Map;

public class MjolnirDamagesConfig {
    public Map<String, Double> damages = new HashMap<>();

}
