package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Runs when a Mjolnir stand is taken back or broken. The targeted block is the stand itself. Its
 * healing is stopped only when the acting player is the one MjolnirStandHealingActivate recorded
 * as the stand's placer; for anyone else, or a stand with no recorded owner, nothing changes.
 */
public class MjolnirStandHealingDeactivateIfOwner extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirStandHealingDeactivateIfOwner> CODEC =
        BuilderCodec.builder(MjolnirStandHealingDeactivateIfOwner.class, MjolnirStandHealingDeactivateIfOwner::new, SimpleInstantInteraction.CODEC)
            .documentation("Stops the Mjolnir stand's healing aura when its owner takes the stand back.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Store<EntityStore> store = commandBuffer.getStore();
        World world = MjolnirStandHealingActivate.resolveWorld(store);
        BlockPosition standBlock = MjolnirStandHealingActivate.resolveTargetBlock(context);
        if (world == null || standBlock == null) {
            return;
        }

        UUID playerUuid = MjolnirStandHealingActivate.resolvePlayerUuid(commandBuffer, context);
        UUID ownerUuid = MjolnirStandHealingActivate.getStandOwner(store, world, standBlock);
        if (playerUuid == null || !playerUuid.equals(ownerUuid)) {
            return;
        }

        MjolnirStandHealingService.deactivate(store, world, standBlock);
        MjolnirStandHealingActivate.clearStandOwner(store, world, standBlock);
    }
}
