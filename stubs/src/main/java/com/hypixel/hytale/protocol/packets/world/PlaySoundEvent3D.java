package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;

/**
 * Stand-in for the game server's packet that has a client play a sound event at a position.
 */
public class PlaySoundEvent3D implements Packet {
    public int soundEventIndex;
    public SoundCategory category;
    public Position position;
    public float volumeModifier;
    public float pitchModifier;

    public PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position, float volumeModifier, float pitchModifier) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
        this.position = position;
        this.volumeModifier = volumeModifier;
        this.pitchModifier = pitchModifier;
    }

    @Override
    public String toString() {
        return "PlaySoundEvent3D{sound #" + soundEventIndex + ", " + category + " at " + position + ", volume " + volumeModifier
                + ", pitch " + pitchModifier + "}";
    }
}
