/*
 * Gates an interaction on the server-wide online player count. firstRun reads the player
 * collection from Universe, and when it holds two or more entries, every interaction state the
 * context carries is set to Failed. Only the server decides the outcome.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.Universe;

import javax.annotation.Nonnull;

/**
 * Fails the interaction when more than one player is online on the server, counting the players
 * of every world. With one player, or none resolved, it passes.
 */
public class MjolnirSinglePlayerCondition extends SimpleInstantInteraction {
    /**
     * Adds no keys beyond those of SimpleInstantInteraction, so an asset has nothing to set here.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirSinglePlayerCondition> CODEC = BuilderCodec.builder(
                    MjolnirSinglePlayerCondition.class,
                    MjolnirSinglePlayerCondition::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Passes only while a single player is online.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Only the server knows who is online; simulateFirstRun is empty.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // A null Universe skips the count, and the interaction then passes.
        Universe universe = Universe.get();
        // With two players online the size is 2, which is more than 1, so the interaction fails.
        // With one player or none the size is at most 1, and nothing is changed.
        if (universe != null && universe.getPlayers().size() > 1) {
            markFailed(context);
        }
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    /**
     * The general, client and server states are each set only when present, so a context that
     * lacks one of them still fails through the others.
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
}
