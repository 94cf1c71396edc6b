/*
 * An interaction step that passes only when the resolved item's id contains the configured ItemId,
 * and otherwise sets the interaction's states to Failed. The check runs on the server alone: the
 * client waits for server data and the simulated run does nothing. firstRun resolves the player
 * with MjolnirThrowHomingEnable.resolvePlayerRef, then asks resolveItem, which subclasses override
 * to check another hand, and passes the stack to matches.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.RayGunInventoryCompat;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the player holds the item named by ItemId. Shared by both
 * plugins; the left-hand variant overrides which item is checked.
 */
public class StarkyItemCondition extends SimpleInstantInteraction {

    /**
     * ItemId is read from the asset; appendInherited copies the parent's value into a child asset
     * that does not set it.
     */
    @Nonnull
    public static final BuilderCodec<StarkyItemCondition> CODEC = BuilderCodec.builder(
            StarkyItemCondition.class,
            StarkyItemCondition::new,
            SimpleInstantInteraction.CODEC
    )
            .appendInherited(
                    new KeyedCodec<>("ItemId", Codec.STRING),
                    (interaction, value) -> interaction.itemId = value,
                    interaction -> interaction.itemId,
                    (interaction, parent) -> interaction.itemId = parent.itemId)
            .add()
            .documentation("Fails unless the player holds the item named by ItemId.")
            .build();

    /**
     * Null until the codec sets it; a null or blank value makes every check fail.
     */
    protected String itemId;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // The client waits for the server's result instead of predicting it, which pairs with the
        // empty simulateFirstRun.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> playerRef = MjolnirThrowHomingEnable.resolvePlayerRef(commandBuffer, context);
        // A missing player and a non-matching item both fail; a pass changes no state.
        if (playerRef == null || !matches(resolveItem(commandBuffer, playerRef))) {
            markFailed(context);
        }
    }

    /**
     * Left empty: only the server decides.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * The item this condition checks: the one in the main hand.
     */
    protected ItemStack resolveItem(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef) {
        return RayGunInventoryCompat.getItemInHand(playerRef, commandBuffer);
    }

    /**
     * The exact id, a namespaced id ending in ".ItemId", or a longer variant id containing it. A
     * blank ItemId matches nothing.
     */
    private boolean matches(ItemStack stack) {
        if (stack == null || stack.isEmpty() || this.itemId == null || this.itemId.isBlank()) {
            return false;
        }
        String heldId = stack.getItemId();
        // The match may fall anywhere in the held id: an ItemId of Iron passes for a held
        // Ingredient_Bar_Iron as well as for the exact id.
        return heldId != null
                && heldId.contains(this.itemId);
    }

    private void markFailed(@Nonnull InteractionContext context) {
        // Each of the three states is set only when the context has it, so a missing one is
        // skipped rather than dereferenced.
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
}
