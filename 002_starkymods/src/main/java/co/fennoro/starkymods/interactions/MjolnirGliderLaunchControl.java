/*
 * Server-only instant interaction that finds the acting player's entity ref through
 * RayGunSignatureEnergyLoad.resolvePlayerRef, reads that entity's PlayerRef component for its
 * UUID, and passes both to MjolnirGliderAnimationService.enableFor. It keeps no state of its own,
 * so any per-player tracking lives in that service. A missing command buffer or player ref ends
 * the run early without marking the interaction failed.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Hands the acting player to the glider animation service after a glider launch, so the Glide
 * animation plays while they glide in the air and Run once they stop.
 */
public final class MjolnirGliderLaunchControl extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirGliderLaunchControl> CODEC = BuilderCodec
            .builder(
                    MjolnirGliderLaunchControl.class,
                    MjolnirGliderLaunchControl::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Plays the Glide animation for the current player while the glider launch lasts.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // The service is only fed from firstRun on the server, so the client waits for the
        // server's outcome.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // Without a command buffer no component can be read; the run returns without marking
        // failure, so the interaction itself does not fail here.
        if (commandBuffer == null) {
            return;
        }

        Ref<EntityStore> playerRef = RayGunSignatureEnergyLoad.resolvePlayerRef(commandBuffer, context);
        if (playerRef == null) {
            return;
        }

        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        // The service ignores a null UUID, so nobody is tracked then.
        MjolnirGliderAnimationService.enableFor(player == null ? null : player.getUuid(), playerRef);
    }

    /**
     * Left empty, so only the server's firstRun hands the player to the glider service.
     */
    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }
}
