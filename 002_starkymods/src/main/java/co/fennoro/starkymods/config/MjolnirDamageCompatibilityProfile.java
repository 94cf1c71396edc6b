package co.fennoro.starkymods.config;

/**
 * Names the four damage compatibility profiles, starting with DEFAULT.
 */
public enum MjolnirDamageCompatibilityProfile {
    DEFAULT,
    ENDLESS_OR_ENDGAME,
    MAJOR_DUNGEONS,
    WANS_WONDER_WEAPON
}
