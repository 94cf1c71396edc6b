package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Stand-in for the game server's sound helpers: a sound is a packet sent to a player's client.
 */
public final class SoundUtil {
    private SoundUtil() {
    }

    public static void playSoundEvent2dToPlayer(PlayerRef playerRef, int soundEventIndex, SoundCategory category) {
        playerRef.getPacketHandler().write(new PlaySoundEvent2D(soundEventIndex, category, 1.0F, 1.0F));
    }
}
