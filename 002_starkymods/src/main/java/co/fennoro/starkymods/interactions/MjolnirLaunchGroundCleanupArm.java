/*
 * Reads one effect id from the interaction asset, taking it from a parent asset when it is not
 * set. On the server it resolves the acting player's entity ref and UUID and passes them with the
 * id to MjolnirLaunchGroundCleanupService.arm, which handles the landing check and the effect
 * removal. A missing command buffer, effect id, player ref, PlayerRef component or UUID each
 * returns early without marking the interaction failed.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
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
 * Arms the launch ground cleanup for the acting player: the effect named by EntityEffectId is
 * removed the first time the player lands after having been airborne. A blank id arms nothing.
 */
public final class MjolnirLaunchGroundCleanupArm extends SimpleInstantInteraction {
    /**
     * The first documentation call is attached to the EntityEffectId field before add(); the
     * second documents the whole interaction.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirLaunchGroundCleanupArm> CODEC = BuilderCodec
            .builder(
                    MjolnirLaunchGroundCleanupArm.class,
                    MjolnirLaunchGroundCleanupArm::new,
                    SimpleInstantInteraction.CODEC)
            .appendInherited(
                    new KeyedCodec<>("EntityEffectId", Codec.STRING),
                    (interaction, value) -> interaction.entityEffectId = value,
                    interaction -> interaction.entityEffectId,
                    (interaction, parent) -> interaction.entityEffectId = parent.entityEffectId)
            .documentation("The entity effect to remove when the player lands.").add()
            .documentation("Removes the given entity effect from the current player on the first landing after the launch.")
            .build();

    /**
     * Null when neither the asset nor a parent sets EntityEffectId; firstRun treats null and blank
     * the same way.
     */
    private String entityEffectId;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // The id is checked before the player is resolved, so an asset without an effect id does
        // no component lookups at all.
        if (commandBuffer == null || this.entityEffectId == null || this.entityEffectId.isBlank()) {
            return;
        }

        Ref<EntityStore> playerRef = RayGunSignatureEnergyLoad.resolvePlayerRef(commandBuffer, context);
        if (playerRef == null) {
            return;
        }

        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        // Unlike the glider and groundslam interactions, a missing UUID is caught here instead of
        // being passed on to the service.
        if (player == null || player.getUuid() == null) {
            return;
        }

        MjolnirLaunchGroundCleanupService.arm(player.getUuid(), playerRef, this.entityEffectId);
    }

    /**
     * Left empty, so arming happens only on the server.
     */
    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }
}
