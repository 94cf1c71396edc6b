package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import org.bson.BsonDocument;

/**
 * Stand-in for the game server's item stack: an item id, a quantity, durability and metadata.
 * Stacks do not change; the with... methods make a new one.
 */
public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    /**
     * Durability starts full, at the item asset's MaxDurability.
     */
    public ItemStack(String itemId, int quantity, BsonDocument metadata) {
        this(itemId, quantity, maxDurabilityOf(itemId), maxDurabilityOf(itemId), metadata);
    }

    private ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    private static double maxDurabilityOf(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item == null ? 0.0 : item.getMaxDurability();
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public ItemWithAllMetadata toPacket() {
        return new ItemWithAllMetadata(itemId, quantity, durability, maxDurability, metadata == null ? null : metadata.toJson());
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, Math.max(0.0, Math.min(durability, maxDurability)), maxDurability, metadata);
    }

    public ItemStack withMaxDurability(double maxDurability) {
        return new ItemStack(itemId, quantity, Math.min(durability, maxDurability), maxDurability, metadata);
    }

    public ItemStack withMetadata(BsonDocument metadata) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    /**
     * Two stacks stack together when item, durability and metadata match.
     */
    public boolean isStackableWith(ItemStack other) {
        return other != null && itemId.equals(other.itemId) && durability == other.durability
                && java.util.Objects.equals(metadata, other.metadata);
    }

    @Override
    public String toString() {
        String text = itemId + " x" + quantity;
        if (maxDurability > 0.0) {
            text += " (durability " + durability + "/" + maxDurability + ")";
        }
        return metadata == null || metadata.isEmpty() ? text : text + " " + metadata.toJson();
    }
}
