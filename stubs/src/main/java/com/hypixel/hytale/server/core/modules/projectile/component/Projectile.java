package com.hypixel.hytale.server.core.modules.projectile.component;

/**
 * Stand-in for the game server's marker of a projectile entity.
 */
public class Projectile {
}
