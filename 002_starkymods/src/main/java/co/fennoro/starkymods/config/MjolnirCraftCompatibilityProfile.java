package co.fennoro.starkymods.config;

/**
 * Names the two crafting compatibility profiles, DEFAULT and ENDGAME.
 */
public enum MjolnirCraftCompatibilityProfile {
    DEFAULT,
    ENDGAME
}
