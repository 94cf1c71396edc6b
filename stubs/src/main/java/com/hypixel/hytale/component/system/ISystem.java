package com.hypixel.hytale.component.system;

/**
 * Stand-in for the game server's system: what a plugin registers with an entity store registry.
 */
public interface ISystem<ECS_TYPE> {
}
