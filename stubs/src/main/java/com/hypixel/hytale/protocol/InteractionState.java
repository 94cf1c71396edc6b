package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's state of a running interaction.
 */
public enum InteractionState {
    NotFinished,
    Finished,
    Failed
}
