package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.function.Consumer;

/**
 * Stand-in for a player's connection: packets written to it are handed to the host's record.
 */
public class PacketHandler {
    private final Consumer<String> record;

    public PacketHandler(Consumer<String> record) {
        this.record = record;
    }

    public void write(Packet packet) {
        record.accept("packet " + packet);
    }

    /**
     * Sends the packet without keeping its encoded form; here the same as write.
     */
    public void writeNoCache(Packet packet) {
        write(packet);
    }
}
