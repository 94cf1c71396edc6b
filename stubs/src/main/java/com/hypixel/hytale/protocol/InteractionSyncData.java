package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's synced state of an interaction.
 */
public class InteractionSyncData {
    public InteractionState state = InteractionState.NotFinished;
}
