/*
 * Server-only gate step for the Downstrike chain. It passes only when the running player holds an
 * unexpired approval, and it uses up that approval in the same call. Refusal is marked through
 * MjolnirDownstrikeApprovalUtil.markFailed rather than an exception.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public final class MjolnirDownstrikeApprovalCondition extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirDownstrikeApprovalCondition> CODEC = BuilderCodec
            .builder(
                    MjolnirDownstrikeApprovalCondition.class,
                    MjolnirDownstrikeApprovalCondition::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Succeeds only if the current player has an armed Downstrike approval.")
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
        // consume both tests and removes the approval, so a second run without a new arm fails. A
        // null UUID also fails the chain.
        if (!MjolnirDownstrikeApprovalService.consume(MjolnirDownstrikeApprovalUtil.resolvePlayerUuid(context))) {
            MjolnirDownstrikeApprovalUtil.markFailed(context);
        }
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }
}
