package com.hypixel.hytale.protocol.packets.window;

/**
 * Stand-in for the game server's action a client takes in an open window.
 */
public abstract class WindowAction {
}
