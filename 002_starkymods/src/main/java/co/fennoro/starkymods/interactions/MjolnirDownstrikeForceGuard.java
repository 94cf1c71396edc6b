/*
 * Server-only step that stops the Downstrike force from running twice within a very short span.
 * The first run for a player records the time and passes. A repeat inside the service's window
 * marks the chain Failed.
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

public final class MjolnirDownstrikeForceGuard extends SimpleInstantInteraction {
    /**
     * Prefixes the guard key, separating this variant's timestamps from any other key in the
     * shared service map.
     */
    private static final String VARIANT_KEY = "downstrike";

    @Nonnull
    public static final BuilderCodec<MjolnirDownstrikeForceGuard> CODEC = BuilderCodec
            .builder(
                    MjolnirDownstrikeForceGuard.class,
                    MjolnirDownstrikeForceGuard::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Prevents duplicate Downstrike force execution within a tiny time window.")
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
        UUID playerUuid = MjolnirDownstrikeApprovalUtil.resolvePlayerUuid(context);
        // A null UUID makes tryConsume return false, so unlike the approval arm this step fails
        // the chain when no player can be resolved.
        if (!MjolnirDownstrikeForceGuardService.tryConsume(playerUuid, VARIANT_KEY)) {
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
