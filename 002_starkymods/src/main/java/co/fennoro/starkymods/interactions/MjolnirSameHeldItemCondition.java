/*
 * Checks on the server that the player who started the interaction still holds a matching item in
 * the same hotbar slot, and marks the interaction failed otherwise. firstRun finds a player ref
 * from the context's entity or its owning entity. It then compares the held item captured in the
 * context with the item now in hand, read through MjolnirInventoryCompat, and finally compares the
 * captured slot with the active hotbar slot. The first failing check sets Failed on every state
 * object the context has. Passing every check leaves the states as they were.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Fails the interaction if the player is no longer holding the same item/slot that started it.
 *
 * <p>Runs on the server ({@code WaitForDataFrom.Server}); the client simulation does nothing.</p>
 */
public class MjolnirSameHeldItemCondition extends SimpleInstantInteraction {

    /**
     * Adds no keys of its own; only the inherited SimpleInstantInteraction fields and a
     * documentation string are encoded.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirSameHeldItemCondition> CODEC =
            BuilderCodec.builder(MjolnirSameHeldItemCondition.class, MjolnirSameHeldItemCondition::new,
                            SimpleInstantInteraction.CODEC)
                    .documentation("Fails if the player is no longer holding the same item/slot that started the interaction.")
                    .build();

    public MjolnirSameHeldItemCondition() {
    }

    /**
     * Declares that the outcome comes from the server's run, which pairs with the empty
     * simulateFirstRun below.
     */
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // With no resolvable player, neither the item nor the slot can be read, so the check fails
        // at once.
        Ref<EntityStore> playerRef = resolvePlayerRef(context.getCommandBuffer(), context);

        if (playerRef == null) {
            this.markFailed(context);
            return;
        }

        // Without a captured item there is nothing to compare against, so fail.
        ItemStack expectedHeldItem = context.getHeldItem();

        if (expectedHeldItem == null || expectedHeldItem.isEmpty()) {
            this.markFailed(context);
            return;
        }

        ItemStack currentHeldItem = MjolnirInventoryCompat.getItemInHand(context.getCommandBuffer(), playerRef);

        // Only item ids are compared here, so a different stack size of the same item still
        // passes.
        if (!sameItem(expectedHeldItem, currentHeldItem)) {
            this.markFailed(context);
            return;
        }

        // A negative captured slot skips the slot comparison entirely, so the item id check alone
        // decides the result.
        short expectedSlot = context.getHeldItemSlot();

        // The short slot is narrowed to a byte before comparing: a captured slot 3 passes when the
        // active slot is 3 and fails when it is 4.
        if (expectedSlot >= 0 && MjolnirInventoryCompat.getActiveHotbarSlot(context.getCommandBuffer(), playerRef) != (byte) expectedSlot) {
            this.markFailed(context);
        }
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Returns false for an empty or missing current stack and for null or blank ids. Otherwise ids
     * match when equal or when one ends with a dot plus the other. For example "Mod.Hammer"
     * matches "Hammer", but "WarHammer" does not match "Hammer", because the dot is required.
     */
    private boolean sameItem(ItemStack expectedHeldItem, ItemStack currentHeldItem) {
        if (currentHeldItem == null || currentHeldItem.isEmpty()) {
            return false;
        }

        String expectedItemId = expectedHeldItem.getItemId();
        String currentItemId = currentHeldItem.getItemId();

        if (expectedItemId == null || expectedItemId.isBlank()
                || currentItemId == null || currentItemId.isBlank()) {
            return false;
        }

        // Accept ids that match with or without a dotted prefix.
        return expectedItemId.equals(currentItemId)
                || expectedItemId.endsWith("." + currentItemId)
                || currentItemId.endsWith("." + expectedItemId);
    }

    /**
     * Writes Failed into each of the general, client and server states that is present, skipping
     * null ones. Callers return right after, so later checks never run.
     */
    private void markFailed(@Nonnull InteractionContext context) {
        if (context.getState() != null) {
            context.getState().state = InteractionState.Failed;
        }

        if (context.getClientState() != null) {
            context.getClientState().state = InteractionState.Failed;
        }

        if (context.getServerState() != null) {
            context.getServerState().state = InteractionState.Failed;
        }
    }

    /**
     * Prefers the context entity and falls back to the owning entity only when the first does not
     * yield a player.
     */
    private Ref<EntityStore> resolvePlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull InteractionContext context) {
        Ref<EntityStore> playerRef = this.getPlayerRef(commandBuffer, context.getEntity());

        if (playerRef != null) {
            return playerRef;
        }

        return this.getPlayerRef(commandBuffer, context.getOwningEntity());
    }

    /**
     * Returns the ref only when it is non-null, still valid and carries a Player component in the
     * command buffer.
     */
    private Ref<EntityStore> getPlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }

        // Refs without a Player component yield null.
        return commandBuffer.getComponent(ref, Player.getComponentType()) != null ? ref : null;
    }
}
