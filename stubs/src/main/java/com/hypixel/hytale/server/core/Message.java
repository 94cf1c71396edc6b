package com.hypixel.hytale.server.core;

/**
 * Stand-in for the game server's chat message.
 */
public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getRawText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
