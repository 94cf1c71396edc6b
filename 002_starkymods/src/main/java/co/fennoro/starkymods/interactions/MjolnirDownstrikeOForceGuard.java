/*
 * Acts as a one-shot server-side gate for the Overcharged Downstrike force step: the first run
 * resolves the player's UUID from the context and asks MjolnirDownstrikeForceGuardService to
 * consume the slot for this variant, and fails the interaction when that is refused. The client
 * simulation does nothing, so the outcome comes only from the server.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Fails the interaction when the Overcharged Downstrike force step was already consumed for the player.
 */
public final class MjolnirDownstrikeOForceGuard extends SimpleInstantInteraction {

    /**
     * Passed with the player UUID to tryConsume, so the guard is kept per player and per this
     * variant key.
     */
    private static final String VARIANT_KEY = "downstrike_o";

    @Nonnull
    public static final BuilderCodec<MjolnirDownstrikeOForceGuard> CODEC =
        BuilderCodec.builder(MjolnirDownstrikeOForceGuard.class, MjolnirDownstrikeOForceGuard::new, SimpleInstantInteraction.CODEC)
            .documentation("Prevents duplicate Overcharged Downstrike force execution within a tiny time window.")
            .build();

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        UUID playerUuid = MjolnirDownstrikeApprovalUtil.resolvePlayerUuid(context);
        // A false result means the slot could not be consumed; markFailed flags the context, and
        // nothing else happens in this run.
        if (!MjolnirDownstrikeForceGuardService.tryConsume(playerUuid, VARIANT_KEY)) {
            MjolnirDownstrikeApprovalUtil.markFailed(context);
        }
    }

    @Override
    protected void simulateFirstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
    }
}
