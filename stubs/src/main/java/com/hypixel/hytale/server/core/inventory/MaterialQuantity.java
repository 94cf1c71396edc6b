package com.hypixel.hytale.server.core.inventory;

import org.bson.BsonDocument;

/**
 * Stand-in for the game server's recipe ingredient or output: an item (or resource type or tag)
 * and a quantity.
 */
public class MaterialQuantity {
    private final String itemId;
    private final String resourceTypeId;
    private final String tag;
    private final int quantity;
    private final BsonDocument metadata;

    public MaterialQuantity(String itemId, String resourceTypeId, String tag, int quantity, BsonDocument metadata) {
        this.itemId = itemId;
        this.resourceTypeId = resourceTypeId;
        this.tag = tag;
        this.quantity = quantity;
        this.metadata = metadata;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        return (itemId != null ? itemId : resourceTypeId != null ? resourceTypeId : tag) + " x" + quantity;
    }
}
