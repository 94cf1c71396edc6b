/*
 * Global volatile switch for the weather bonus, read by the bonus helpers and damage system;
 * switching it off clears the signature energy service state.
 */
package co.fennoro.starkymods.interactions;

public final class MjolnirWeatherRuntimeState {

    private static volatile boolean active = true;

    private MjolnirWeatherRuntimeState() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean enabled) {
        active = enabled;
        if (!enabled) {
            MjolnirWeatherSignatureEnergyBonusService.clearRuntimeState();
        }
    }
}
