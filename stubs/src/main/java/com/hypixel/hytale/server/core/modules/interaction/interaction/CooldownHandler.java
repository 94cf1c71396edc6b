package com.hypixel.hytale.server.core.modules.interaction.interaction;

/**
 * Stand-in for the game server's per-entity interaction cooldowns.
 */
public class CooldownHandler {
}
