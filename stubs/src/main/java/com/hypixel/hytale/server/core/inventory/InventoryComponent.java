package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's inventory sections of an entity: the hotbar (its active slot
 * is the item in hand), the storage and the utility slots (the off hand).
 */
public abstract class InventoryComponent {
    private final ItemContainer inventory;

    protected InventoryComponent(int capacity) {
        this.inventory = new ItemContainer(capacity);
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    private static final ComponentType<EntityStore, Hotbar> HOTBAR = new ComponentType<>(Hotbar.class);
    private static final ComponentType<EntityStore, Storage> STORAGE = new ComponentType<>(Storage.class);
    private static final ComponentType<EntityStore, Utility> UTILITY = new ComponentType<>(Utility.class);

    @SuppressWarnings("unchecked")
    public static final ComponentType<EntityStore, ? extends InventoryComponent>[] EVERYTHING = new ComponentType[]{HOTBAR, STORAGE, UTILITY};

    public static ItemStack getItemInHand(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref) {
        Hotbar hotbar = accessor.getComponent(ref, Hotbar.getComponentType());
        return hotbar == null ? null : hotbar.getInventory().getItemStack(hotbar.getActiveSlot());
    }

    public static class Hotbar extends InventoryComponent {
        private byte activeSlot;

        public Hotbar() {
            super(9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return HOTBAR;
        }

        public byte getActiveSlot() {
            return activeSlot;
        }

        public void setActiveSlot(byte activeSlot) {
            this.activeSlot = activeSlot;
        }
    }

    public static class Storage extends InventoryComponent {
        public Storage() {
            super(36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return STORAGE;
        }
    }

    public static class Utility extends InventoryComponent {
        public Utility() {
            super(4);
        }

        public static ComponentType<EntityStore, Utility> getComponentType() {
            return UTILITY;
        }
    }
}
