package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's input or event that starts an interaction.
 */
public enum InteractionType {
    Primary,
    Secondary,
    Ability1,
    Ability2,
    Ability3,
    Use,
    ProjectileHit,
    ProjectileMiss
}
