/*
 * Tops up a player's ammo stat from ammo items in the inventory, one item per point. firstRun
 * finds the player, reads the ammo stat and works out how many whole points are missing. It then
 * asks consumeAmmoItems to take up to that many items from the combined inventory view, and adds
 * only the count actually removed. A full stat or zero removed items marks the interaction Failed.
 * A missing player, reference, stat map or stat just returns without changing the state.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.RayGunInventoryCompat;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class RayGunLoadAmmoFromInventory extends SimpleInstantInteraction {
    /**
     * Matched as a substring, so any item id containing this text counts as ammo.
     */
    private static final String AMMO_ITEM_ID = "Weapon_RayGun_Ammo";

    /**
     * Adds no fields of its own, so only the settings inherited from the parent codec are
     * configurable.
     */
    @Nonnull
    public static final BuilderCodec<RayGunLoadAmmoFromInventory> CODEC = BuilderCodec.builder(
            RayGunLoadAmmoFromInventory.class,
            RayGunLoadAmmoFromInventory::new,
            SimpleInstantInteraction.CODEC
    ).documentation("Loads Ammo from Weapon_RayGun_Ammo in inventory at 1:1 ratio.").build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        final CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        final Player player = resolvePlayer(commandBuffer, context);
        if (player == null) {
            return;
        }

        final Ref<EntityStore> playerRef = player.getReference();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        final EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }
        final int ammoStatId = DefaultEntityStatTypes.getAmmo();
        final EntityStatValue ammoStat = statMap.get(ammoStatId);
        if (ammoStat == null) {
            return;
        }

        // Negative readings are clamped to zero so the gap below cannot exceed the maximum.
        final float currentAmmo = Math.max(0.0F, ammoStat.get());
        final float maxAmmo = Math.max(0.0F, ammoStat.getMax());
        // Fractions are dropped, so max 10 and current 2.5 give 7 items, never overfilling. The
        // epsilon lifts float results just under a whole number, so 4.99995 becomes 5 rather than
        // 4.
        final int missingAmmo = Math.max(0, (int) Math.floor((maxAmmo - currentAmmo) + 0.0001F));
        // A full stat fails the interaction before any item is touched.
        if (missingAmmo <= 0) {
            markFailed(context);
            return;
        }

        final int consumedAmmoItems = consumeAmmoItems(playerRef, commandBuffer, missingAmmo);
        if (consumedAmmoItems <= 0) {
            markFailed(context);
            return;
        }

        // Adds only what was consumed, so if 7 points are missing and 4 items exist the stat rises
        // by 4.
        statMap.addStatValue(ammoStatId, consumedAmmoItems);
    }

    /**
     * Client and server states are checked separately, so whichever one exists is still marked.
     */
    private void markFailed(@Nonnull InteractionContext context) {
        if (context.getState() != null) {
            context.getState().state = InteractionState.Failed;
        }
        if (context.getServerState() != null) {
            context.getServerState().state = InteractionState.Failed;
        }
    }

    private int consumeAmmoItems(
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            int requestedAmount
    ) {
        final ItemContainer everything = RayGunInventoryCompat.getCombinedEverything(playerRef, commandBuffer);
        // A non-positive request returns 0 without scanning.
        if (everything == null || requestedAmount <= 0) {
            return 0;
        }

        int removed = 0;
        final short capacity = everything.getCapacity();
        // Slots are drained in index order from 0, and the scan stops as soon as the request is
        // met.
        for (short slot = 0; slot < capacity && removed < requestedAmount; slot++) {
            final ItemStack stack = everything.getItemStack(slot);
            if (stack == null || stack.isEmpty() || !isAmmoItem(stack.getItemId())) {
                continue;
            }

            final int available = Math.max(0, stack.getQuantity());
            // Takes at most the remainder still needed, so a stack of 20 with 3 needed loses only
            // 3.
            final int toRemove = Math.min(available, requestedAmount - removed);
            if (toRemove <= 0) {
                continue;
            }

            final ItemStackSlotTransaction tx = everything.removeItemStackFromSlot(slot, toRemove, false, false);
            // A failed removal is skipped and the next slot is tried, so one bad slot does not end
            // the load.
            if (tx == null || !tx.succeeded()) {
                continue;
            }

            // Count only what actually left the slot, from its before/after quantities.
            final int before = tx.getSlotBefore() != null ? Math.max(0, tx.getSlotBefore().getQuantity()) : 0;
            final int after = tx.getSlotAfter() != null ? Math.max(0, tx.getSlotAfter().getQuantity()) : 0;
            // Clamped so an odd before/after pair can never lower the running total.
            final int delta = Math.max(0, before - after);
            removed += delta;
        }

        return removed;
    }

    private boolean isAmmoItem(String itemId) {
        // Null or blank ids are never ammo.
        if (itemId == null || itemId.isBlank()) {
            return false;
        }
        return itemId.contains(AMMO_ITEM_ID);
    }

    private Player resolvePlayer(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractionContext context
    ) {
        // Prefers the interacting entity and falls back to the owning entity only when that yields
        // no player.
        Player player = getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        // An absent or invalid reference yields null, which callers treat as no player.
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }
}
