package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

/**
 * Stand-in for the game server's command sender: a player or the console.
 */
public interface CommandSender {
    boolean hasPermission(String permission);

    UUID getUuid();

    void sendMessage(Message message);
}
