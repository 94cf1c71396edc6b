package co.fennoro.starkymods.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Inventory lookups for a player entity. Every method takes the accessor first and the ref
 * second, and answers null, -1 or an empty list for a null accessor or a null or invalid ref. The
 * lookups the RayGun part already has are handed on to RayGunInventoryCompat.
 */
public final class MjolnirInventoryCompat {
    private MjolnirInventoryCompat() {
    }

    @Nullable
    public static ItemStack getItemInHand(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        return RayGunInventoryCompat.getItemInHand(entityRef, accessor);
    }

    /**
     * The selected hotbar slot, or -1 when the entity has no hotbar.
     */
    public static byte getActiveHotbarSlot(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        InventoryComponent.Hotbar hotbar = isUsable(accessor, entityRef)
            ? accessor.getComponent(entityRef, InventoryComponent.Hotbar.getComponentType())
            : null;
        return hotbar == null ? -1 : hotbar.getActiveSlot();
    }

    @Nullable
    public static ItemContainer getHotbar(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        InventoryComponent.Hotbar hotbar = isUsable(accessor, entityRef)
            ? accessor.getComponent(entityRef, InventoryComponent.Hotbar.getComponentType())
            : null;
        return hotbar == null ? null : hotbar.getInventory();
    }

    /**
     * The item in the off hand: the first slot of the utility section. Null when the slot is empty
     * or the entity has no utility section.
     */
    @Nullable
    public static ItemStack getUtilityItem(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        InventoryComponent.Utility utility = isUsable(accessor, entityRef)
            ? accessor.getComponent(entityRef, InventoryComponent.Utility.getComponentType())
            : null;
        if (utility == null || utility.getInventory() == null || utility.getInventory().getCapacity() == 0) {
            return null;
        }
        return utility.getInventory().getItemStack((short)0);
    }

    /**
     * Never returns null. Containers follow the order of InventoryComponent.EVERYTHING, and absent
     * components and null inventories are skipped.
     */
    public static List<ItemContainer> getAllContainers(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        return RayGunInventoryCompat.getContainers(entityRef, accessor);
    }

    /**
     * All containers as one. A single container is returned as is, not wrapped; null when there is
     * none.
     */
    @Nullable
    public static ItemContainer getCombinedEverything(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        return RayGunInventoryCompat.getCombinedEverything(entityRef, accessor);
    }

    private static boolean isUsable(@Nullable ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> entityRef) {
        return accessor != null && entityRef != null && entityRef.isValid();
    }
}
