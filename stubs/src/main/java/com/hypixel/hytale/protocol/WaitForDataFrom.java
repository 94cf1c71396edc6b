package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's side whose data an interaction waits for.
 */
public enum WaitForDataFrom {
    Client,
    Server,
    None
}
