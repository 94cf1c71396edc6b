package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's volume categories of sounds.
 */
public enum SoundCategory {
    Music,
    Ambient,
    SFX,
    UI
}
