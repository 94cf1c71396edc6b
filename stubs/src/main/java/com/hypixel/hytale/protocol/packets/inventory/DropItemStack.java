package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

/**
 * Stand-in for the game server's inbound packet of a player dropping items from a slot of an
 * inventory section (the hotbar is section -1).
 */
public class DropItemStack implements Packet {
    public int inventorySectionId;
    public int slotId;
    public int quantity;

    public DropItemStack(int inventorySectionId, int slotId, int quantity) {
        this.inventorySectionId = inventorySectionId;
        this.slotId = slotId;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "DropItemStack{section " + inventorySectionId + ", slot " + slotId + ", quantity " + quantity + "}";
    }
}
