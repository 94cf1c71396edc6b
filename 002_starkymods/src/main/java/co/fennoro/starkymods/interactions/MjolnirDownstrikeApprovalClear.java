/*
 * Server-only interaction step that withdraws the running player's Downstrike approval. A later
 * approval check then fails until the player is armed again.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public final class MjolnirDownstrikeApprovalClear extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirDownstrikeApprovalClear> CODEC = BuilderCodec
            .builder(
                    MjolnirDownstrikeApprovalClear.class,
                    MjolnirDownstrikeApprovalClear::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Clears the current player's Downstrike approval gate.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Removes the approval whether or not it has expired. Nothing happens for a null UUID or
        // when no approval is stored, and the chain is never failed here.
        MjolnirDownstrikeApprovalService.clear(MjolnirDownstrikeApprovalUtil.resolvePlayerUuid(context));
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }
}
