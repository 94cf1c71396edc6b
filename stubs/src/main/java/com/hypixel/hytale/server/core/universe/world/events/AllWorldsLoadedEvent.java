package com.hypixel.hytale.server.core.universe.world.events;

/**
 * Stand-in for the game server's event fired once every world has loaded.
 */
public class AllWorldsLoadedEvent {
}
