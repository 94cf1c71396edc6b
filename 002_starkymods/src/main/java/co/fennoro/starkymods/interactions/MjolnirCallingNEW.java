/*
 * On first run, turns the interacting player's held item into the "calling" state and schedules
 * the matching finalize step. It needs a valid context entity with a Player component and a world.
 * MjolnirCallNEW.markCallerMetadataAndReplaceWithCalling then returns a call id, which is passed
 * to scheduleNormalCallFinalize.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirCallingNEW extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirCallingNEW> CODEC =
        BuilderCodec.builder(MjolnirCallingNEW.class, MjolnirCallingNEW::new, SimpleInstantInteraction.CODEC)
            .documentation("")
            .build();

    @Override
    protected void firstRun(
        @Nonnull InteractionType interactionType,
        @Nonnull InteractionContext interactionContext,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
        Ref<EntityStore> playerRef = interactionContext.getEntity();
        // Only the context entity is used here, with no owning-entity fallback; any missing piece
        // ends the run silently.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        Player player = commandBuffer.getComponent(playerRef, Player.getComponentType());
        if (player == null) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        String callId = MjolnirCallNEW.markCallerMetadataAndReplaceWithCalling(commandBuffer, playerRef);
        // A null or blank id means the marking step did not produce a call, so nothing is
        // scheduled.
        if (callId == null || callId.isBlank()) {
            return;
        }

        // Must follow the marking step, because the finalize step is keyed by the call id that
        // marking returned.
        MjolnirCallNEW.scheduleNormalCallFinalize(playerRef, world, callId);
    }
}
