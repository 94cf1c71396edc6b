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
 * Lets the next stage of a started Jump Spin chain through once: it consumes the player's pending
 * chain and starts the 2000 ms cooldown. Without a pending chain (none started, already consumed,
 * or older than 1200 ms), or with no resolved player, the interaction is marked failed.
 */
public class MjolnirJumpSpinNextGuard extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirJumpSpinNextGuard> CODEC = BuilderCodec
            .builder(
                    MjolnirJumpSpinNextGuard.class,
                    MjolnirJumpSpinNextGuard::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Lets the started Jump Spin chain continue once, then starts its cooldown.")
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
        UUID playerUuid = MjolnirJumpHitOscChainState.resolvePlayerUuid(context);
        if (playerUuid == null
                || !MjolnirJumpHitOscChainState.tryConsumePendingAndStartCooldown(playerUuid, System.currentTimeMillis())) {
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
