package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's item stack as a packet carries it: item id, quantity, durability
 * and the metadata as JSON text (null when there is none).
 */
public class ItemWithAllMetadata {
    public String itemId;
    public int quantity;
    public double durability;
    public double maxDurability;
    public String metadata;

    public ItemWithAllMetadata(String itemId, int quantity, double durability, double maxDurability, String metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }
}
