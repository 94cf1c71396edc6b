package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.SoundCategory;

/**
 * Stand-in for the game server's packet that has a client play a sound event without a position.
 */
public class PlaySoundEvent2D implements Packet {
    public int soundEventIndex;
    public SoundCategory category;
    public float volumeModifier;
    public float pitchModifier;

    public PlaySoundEvent2D(int soundEventIndex, SoundCategory category, float volumeModifier, float pitchModifier) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
        this.volumeModifier = volumeModifier;
        this.pitchModifier = pitchModifier;
    }

    @Override
    public String toString() {
        return "PlaySoundEvent2D{sound #" + soundEventIndex + ", " + category + "}";
    }
}
