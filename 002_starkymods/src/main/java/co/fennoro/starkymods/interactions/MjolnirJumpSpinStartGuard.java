package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Starts the dedicated server-side Jump Spin chain only when the player's jump chain can begin:
 * no chain is pending and the 2000 ms cooldown since the last one has ended. The chain then stays
 * pending until a Next guard consumes it, or for at most 1200 ms.
 */
public class MjolnirJumpSpinStartGuard extends SimpleInstantInteraction {

    /**
     * Asset id of the internal Jump Spin chain; if no asset with this id is loaded, a started
     * chain runs nothing.
     */
    private static final String ROOT_ID = "Root_Mjolnir_Jump_Spin_Internal";

    @Nonnull
    public static final BuilderCodec<MjolnirJumpSpinStartGuard> CODEC =
        BuilderCodec.builder(MjolnirJumpSpinStartGuard.class, MjolnirJumpSpinStartGuard::new, SimpleInstantInteraction.CODEC)
            .documentation("Starts Jump Spin only when no jump chain is pending or cooling down.")
            .build();

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // The chain state lives on the server, so the client must wait for the server's outcome.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        // An unresolved player, a pending chain or a running cooldown marks the interaction failed.
        UUID playerUuid = MjolnirJumpHitOscChainState.resolvePlayerUuid(context);
        if (playerUuid == null || !MjolnirJumpHitOscChainState.tryBeginChain(playerUuid, System.currentTimeMillis())) {
            MjolnirDownstrikeApprovalUtil.markFailed(context);
            return;
        }

        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId());
        // A missing asset leaves the interaction successful even though no chain starts.
        if (rootInteraction != null) {
            context.execute(rootInteraction);
        }
    }

    protected String rootId() {
        return ROOT_ID;
    }

    /**
     * Left empty: the chain state is only changed in firstRun on the server.
     */
    @Override
    protected void simulateFirstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
    }
}
