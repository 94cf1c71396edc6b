package com.hypixel.hytale.protocol.packets.window;

import com.hypixel.hytale.protocol.Packet;

/**
 * Stand-in for the game server's packet that carries a window action from a client.
 */
public class SendWindowAction implements Packet {
    public int id;
    public WindowAction action;

    public SendWindowAction(int id, WindowAction action) {
        this.id = id;
        this.action = action;
    }

    @Override
    public String toString() {
        return "SendWindowAction " + action;
    }
}
