/*
 * Server-only interaction step that arms the Downstrike approval for the player running the chain.
 * It opens a short window in which MjolnirDownstrikeApprovalCondition can consume the approval
 * once. The player UUID comes from MjolnirDownstrikeApprovalUtil.resolvePlayerUuid.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public final class MjolnirDownstrikeApprovalArm extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirDownstrikeApprovalArm> CODEC = BuilderCodec
            .builder(
                    MjolnirDownstrikeApprovalArm.class,
                    MjolnirDownstrikeApprovalArm::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Arms the current player to execute the gated Downstrike force/selector.")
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
        // Running it again overwrites the deadline and restarts the window. A null UUID is ignored
        // by arm, and this step never fails the chain itself.
        MjolnirDownstrikeApprovalService.arm(MjolnirDownstrikeApprovalUtil.resolvePlayerUuid(context));
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }
}
