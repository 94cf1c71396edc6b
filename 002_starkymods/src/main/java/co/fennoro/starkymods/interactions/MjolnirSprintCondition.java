/*
 * Checks on the server that the acting player is sprinting, and marks the interaction Failed
 * otherwise. firstRun resolves the player entity through
 * MjolnirThrowHomingEnable.resolvePlayerRef, reads its movement states component through
 * EntityModule and tests the sprinting flag. Every early exit calls markFailed, so a missing piece
 * never lets the check pass. Only Failed is ever written; a passing check leaves all states as
 * they were.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the acting player is sprinting. No player, no movement states or
 * no command buffer also fail.
 */
public class MjolnirSprintCondition extends SimpleInstantInteraction {
    /**
     * The codec adds no keys, so this interaction has no settings beyond those
     * SimpleInstantInteraction reads.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirSprintCondition> CODEC = BuilderCodec.builder(
                    MjolnirSprintCondition.class,
                    MjolnirSprintCondition::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Passes only while the player is sprinting.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // The server's movement states decide; simulateFirstRun is empty.
        return WaitForDataFrom.Server;
    }

    /**
     * Unlike the dungeon and single-player conditions, this check fails rather than passes when
     * its input cannot be resolved.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            markFailed(context);
            return;
        }

        Ref<EntityStore> playerRef = MjolnirThrowHomingEnable.resolvePlayerRef(commandBuffer, context);
        if (playerRef == null) {
            markFailed(context);
            return;
        }

        // The component type is looked up from EntityModule on each run instead of being held in a
        // field.
        MovementStatesComponent movementComponent =
                commandBuffer.getComponent(playerRef, EntityModule.get().getMovementStatesComponentType());
        MovementStates movementStates = movementComponent == null ? null : movementComponent.getMovementStates();
        // Missing movement states count as not sprinting, so a player without the component fails
        // the check.
        if (movementStates == null || !movementStates.sprinting) {
            markFailed(context);
        }
    }

    /**
     * The simulated run is left empty. The client predicts nothing, and the result comes from the
     * server as getWaitForDataFrom requests.
     */
    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    /**
     * Every state that is present is set to Failed, so the context state, client state and server
     * state all report the same result.
     */
    private void markFailed(@Nonnull InteractionContext context) {
        // Each state is checked for null on its own, so a context that lacks some states still
        // gets Failed written into the states it has.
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
