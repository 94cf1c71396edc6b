/*
 * Collects an entity's item containers from every inventory component type in
 * InventoryComponent.EVERYTHING and returns them as a list or as one container.
 * getCombinedEverything builds on getContainers, and every public method checks the same guard: a
 * null or invalid reference, or a null accessor, gives null or an empty list.
 */
package co.fennoro.starkymods.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class RayGunInventoryCompat {
   private RayGunInventoryCompat() {
   }

   @Nullable
   public static ItemContainer getCombinedEverything(@Nullable Ref<EntityStore> entityRef, @Nullable ComponentAccessor<EntityStore> accessor) {
      if (entityRef != null && entityRef.isValid() && accessor != null) {
         List<ItemContainer> containers = getContainers(entityRef, accessor);
         // If the entity has none of these components, or none with an inventory, the result is
         // null rather than an empty combined container.
         if (containers.isEmpty()) {
            return null;
         } else {
            // A single container is returned unwrapped; three found containers, for example,
            // become a three-element array for CombinedItemContainer, kept in EVERYTHING's order.
            return containers.size() == 1
               ? containers.get(0)
               : new CombinedItemContainer(containers.toArray(ItemContainer[]::new));
         }
      } else {
         return null;
      }
   }

   public static List<ItemContainer> getContainers(@Nullable Ref<EntityStore> entityRef, @Nullable ComponentAccessor<EntityStore> accessor) {
      // The list is sized for one container per component type. A new list is returned even when
      // the input fails the guard, so callers check isEmpty instead of null.
      List<ItemContainer> containers = new ArrayList<>(InventoryComponent.EVERYTHING.length);
      if (entityRef != null && entityRef.isValid() && accessor != null) {
         for (ComponentType<EntityStore, ? extends InventoryComponent> type : InventoryComponent.EVERYTHING) {
            InventoryComponent component = accessor.getComponent(entityRef, type);
            // Component types the entity lacks are skipped.
            if (component != null) {
               addIfPresent(containers, component.getInventory());
            }
         }

         return containers;
      } else {
         return containers;
      }
   }

   @Nullable
   public static ItemStack getItemInHand(@Nullable Ref<EntityStore> entityRef, @Nullable ComponentAccessor<EntityStore> accessor) {
      // When the input fails the guard, this returns null without calling InventoryComponent.
      return entityRef != null && entityRef.isValid() && accessor != null ? InventoryComponent.getItemInHand(accessor, entityRef) : null;
   }

   private static void addIfPresent(List<ItemContainer> containers, ItemContainer container) {
      if (container != null) {
         containers.add(container);
      }
   }
}
