package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/**
 * Stand-in for the game server's result of adding a stack to a container: what did not fit.
 */
public class ItemStackTransaction {
    private final boolean succeeded;
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() {
        return succeeded;
    }

    public ItemStack getRemainder() {
        return remainder;
    }
}
