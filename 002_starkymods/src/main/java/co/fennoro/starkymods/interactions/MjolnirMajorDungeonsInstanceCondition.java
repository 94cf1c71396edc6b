package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the acting player is in a Major Dungeons instance world: an
 * instance whose name starts with one of the Major Dungeons prefixes. The target's world is not
 * consulted.
 */
public class MjolnirMajorDungeonsInstanceCondition extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirMajorDungeonsInstanceCondition> CODEC = BuilderCodec.builder(
                    MjolnirMajorDungeonsInstanceCondition.class,
                    MjolnirMajorDungeonsInstanceCondition::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Passes only while the player is inside a Major Dungeons instance.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Only the server knows the world; simulateFirstRun is empty.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // An unresolved world counts as outside, so it fails too.
        if (!MjolnirWorldUtil.isMajorDungeonsActorWorld(context)) {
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
     * Every state that is present is set to Failed, so the context state, client state and server
     * state all report the same result.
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
