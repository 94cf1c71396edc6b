/*
 * Checks, on the server, that the player's utility slot holds a non-empty stack of any item, and
 * fails the interaction otherwise. firstRun resolves the player from the context and reads the
 * utility item through MjolnirInventoryCompat. If anything on that path is missing, it calls
 * markFailed. Nothing is stored between runs.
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
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the player holds something in the left hand (the utility slot),
 * whatever the item is. No player, or no command buffer, also fails.
 */
public class StarkyLeftHandCondition extends SimpleInstantInteraction {

    /**
     * Built on the SimpleInstantInteraction codec with no keys of its own, so an asset configures
     * this condition only through the inherited fields.
     */
    @Nonnull
    public static final BuilderCodec<StarkyLeftHandCondition> CODEC = BuilderCodec.builder(
            StarkyLeftHandCondition.class,
            StarkyLeftHandCondition::new,
            SimpleInstantInteraction.CODEC
    )
            .documentation("Fails unless the player holds an item in the left hand.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // Without a command buffer no component can be read, so the check fails instead of letting
        // the interaction go on.
        if (commandBuffer == null) {
            markFailed(context);
            return;
        }

        Ref<EntityStore> playerRef = MjolnirThrowHomingEnable.resolvePlayerRef(commandBuffer, context);
        // A null player ref skips the inventory read and leaves the item null, so it fails just
        // like an empty hand.
        ItemStack leftHandItem = playerRef == null ? null : MjolnirInventoryCompat.getUtilityItem(commandBuffer, playerRef);
        // A stack that exists but is empty also fails; when the hand holds anything, no state is
        // touched and the interaction continues.
        if (leftHandItem == null || leftHandItem.isEmpty()) {
            markFailed(context);
        }
    }

    /**
     * Left empty: only the server decides.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    private void markFailed(@Nonnull InteractionContext context) {
        // Sets Failed on each state object the context exposes (its own, the client's and the
        // server's), skipping any that are null.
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
