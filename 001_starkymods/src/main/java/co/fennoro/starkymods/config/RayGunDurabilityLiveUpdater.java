/*
 * Finds every RayGun stack held in any loaded world and rewrites its max durability to one target
 * value. applyEverywhereLoaded settles the target, walks each world's entities, gets their
 * containers from RayGunInventoryCompat, and hands each container to update, which replaces the
 * stacks that differ and counts them.
 */
package co.fennoro.starkymods.config;

import co.fennoro.starkymods.util.RayGunInventoryCompat;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Gives RayGun stacks that already exist the current max durability, so a changed config reaches
 * weapons made before it. Durability above the new maximum is cut down to it.
 */
public final class RayGunDurabilityLiveUpdater {

    /**
     * Matched with contains, so any item id that includes this text counts as a RayGun.
     */
    private static final String RAYGUN_WEAPON_ID = "Weapon_RayGun_Starky";

    private RayGunDurabilityLiveUpdater() {
    }

    /**
     * A null maximum means the reloaded item asset's own. Returns how many stacks changed.
     */
    public static int applyEverywhereLoaded(Integer configuredMaxDurability) {
        Item weapon = Item.getAssetMap().getAsset(RAYGUN_WEAPON_ID);
        // With no configured value and no loaded asset there is no target, so nothing is touched.
        if (configuredMaxDurability == null && weapon == null) {
            return 0;
        }
        // A negative setting is raised to 0; for example -5 gives 0.0, and 500 gives 500.0.
        double maxDurability = configuredMaxDurability != null ? Math.max(0, configuredMaxDurability) : weapon.getMaxDurability();

        int updated = 0;
        for (World world : Universe.get().getWorlds().values()) {
            Store<EntityStore> store = world.getEntityStore().getStore();
            for (Ref<EntityStore> ref : store.getEntities()) {
                for (ItemContainer container : RayGunInventoryCompat.getContainers(ref, store)) {
                    updated += update(container, maxDurability);
                }
            }
        }
        return updated;
    }

    private static int update(ItemContainer container, double maxDurability) {
        int updated = 0;
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack stack = container.getItemStack(slot);
            // Stacks already at the target are skipped, so they are neither rewritten nor counted.
            if (stack == null || stack.isEmpty() || !stack.getItemId().contains(RAYGUN_WEAPON_ID)
                    || stack.getMaxDurability() == maxDurability) {
                continue;
            }
            // The slot gets the new stack returned by withMaxDurability.
            container.setItemStackForSlot(slot, stack.withMaxDurability(maxDurability));
            updated++;
        }
        return updated;
    }
}
