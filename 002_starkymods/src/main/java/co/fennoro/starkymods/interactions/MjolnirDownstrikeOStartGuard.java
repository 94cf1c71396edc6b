/*
 * Gates the internal Overcharged Downstrike chain on the server: the first run resolves the player
 * UUID, calls MjolnirDownstrikeApprovalService.consume, and only on success looks up the root
 * interaction asset and executes it on the current context. A refused approval marks the context
 * failed and returns before the lookup, so the internal chain can start only after consume returns
 * true. Client simulation is empty, and WaitForDataFrom.Server means the result is taken from the
 * server.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

/**
 * Starts the dedicated server-side Overcharged Downstrike chain only when the matching approval was armed.
 */
public final class MjolnirDownstrikeOStartGuard extends SimpleInstantInteraction {

    /**
     * Asset id of the root interaction run after approval; if no asset with this id is loaded, the
     * approval is still consumed but nothing is executed.
     */
    private static final String ROOT_ID = "Root_Mjolnir_Downstrike_O_Internal";

    @Nonnull
    public static final BuilderCodec<MjolnirDownstrikeOStartGuard> CODEC =
        BuilderCodec.builder(MjolnirDownstrikeOStartGuard.class, MjolnirDownstrikeOStartGuard::new, SimpleInstantInteraction.CODEC)
            .documentation("Starts Overcharged Downstrike only once when the approval gate is armed.")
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
        if (!MjolnirDownstrikeApprovalService.consume(MjolnirDownstrikeApprovalUtil.resolvePlayerUuid(context))) {
            MjolnirDownstrikeApprovalUtil.markFailed(context);
            return;
        }

        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(ROOT_ID);
        if (rootInteraction != null) {
            context.execute(rootInteraction);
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
