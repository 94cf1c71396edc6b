package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's network packet.
 */
public interface Packet {
}
