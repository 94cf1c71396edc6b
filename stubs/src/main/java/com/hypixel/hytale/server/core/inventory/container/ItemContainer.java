package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

/**
 * Stand-in for the game server's item container: a fixed number of slots. A combined container
 * overrides the slot access to reach into its parts.
 */
public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public synchronized ItemStackSlotTransaction setItemStackForSlot(short slot, ItemStack stack) {
        ItemStack before = slots[slot];
        slots[slot] = stack == null || stack.isEmpty() ? null : stack;
        return new ItemStackSlotTransaction(true, before, slots[slot]);
    }

    /**
     * Tops up matching stacks to the item's MaxStack, then fills empty slots, in slot order.
     */
    public synchronized ItemStackTransaction addItemStack(ItemStack stack) {
        int remaining = stack.getQuantity();
        int maxStack = maxStackOf(stack.getItemId());
        for (short slot = 0; slot < getCapacity() && remaining > 0; slot++) {
            ItemStack current = getItemStack(slot);
            if (current != null && !current.isEmpty() && current.isStackableWith(stack) && current.getQuantity() < maxStack) {
                int moved = Math.min(remaining, maxStack - current.getQuantity());
                setItemStackForSlot(slot, current.withQuantity(current.getQuantity() + moved));
                remaining -= moved;
            }
        }
        for (short slot = 0; slot < getCapacity() && remaining > 0; slot++) {
            ItemStack current = getItemStack(slot);
            if (current == null || current.isEmpty()) {
                int moved = Math.min(remaining, maxStack);
                setItemStackForSlot(slot, stack.withQuantity(moved));
                remaining -= moved;
            }
        }
        return new ItemStackTransaction(remaining < stack.getQuantity(), remaining > 0 ? stack.withQuantity(remaining) : null);
    }

    /**
     * Removes up to the quantity from the slot; with allOrNothing, fails when the slot holds less.
     */
    public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot, int quantity, boolean allOrNothing, boolean filter) {
        ItemStack before = getItemStack(slot);
        if (before == null || before.isEmpty() || quantity <= 0 || (allOrNothing && before.getQuantity() < quantity)) {
            return new ItemStackSlotTransaction(false, before, before);
        }
        int left = before.getQuantity() - Math.min(quantity, before.getQuantity());
        ItemStack after = left > 0 ? before.withQuantity(left) : null;
        setItemStackForSlot(slot, after);
        return new ItemStackSlotTransaction(true, before, after);
    }

    private static int maxStackOf(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item == null ? 100 : item.getMaxStack();
    }
}
