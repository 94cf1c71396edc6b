package com.hypixel.hytale.server.core.modules.entity.damage;

/**
 * Stand-in for the game server's marker of an entity that can take damage.
 */
public class DamageDataComponent {
}
