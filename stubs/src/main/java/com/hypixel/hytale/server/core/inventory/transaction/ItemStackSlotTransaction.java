package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/**
 * Stand-in for the game server's result of a change to one slot: the slot before and after.
 */
public class ItemStackSlotTransaction {
    private final boolean succeeded;
    private final ItemStack slotBefore;
    private final ItemStack slotAfter;

    public ItemStackSlotTransaction(boolean succeeded, ItemStack slotBefore, ItemStack slotAfter) {
        this.succeeded = succeeded;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    public boolean succeeded() {
        return succeeded;
    }

    public ItemStack getSlotBefore() {
        return slotBefore;
    }

    public ItemStack getSlotAfter() {
        return slotAfter;
    }
}
