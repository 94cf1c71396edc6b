/*
 * Reads the Signature Energy value saved for the player and writes it back into the player's stat
 * map on the interaction's first run. The player entity comes from
 * RayGunSignatureEnergyLoad.resolvePlayerRef, and the value comes from
 * MjolnirSignatureEnergyStore, which MjolnirSignatureEnergySave fills. The save must run before
 * this load for anything to be restored.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Restores the Signature Energy saved for the player when Mjolnir is taken out. With keeping
 * Signature Energy on swap off in the config, or nothing saved, the stat is left as it is.
 */
public class MjolnirSignatureEnergyLoad extends SimpleInstantInteraction {

    /**
     * The codec adds no keys, so this interaction has no settings beyond those
     * SimpleInstantInteraction reads.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirSignatureEnergyLoad> CODEC = BuilderCodec.builder(
            MjolnirSignatureEnergyLoad.class,
            MjolnirSignatureEnergyLoad::new,
            SimpleInstantInteraction.CODEC
    ).documentation("Restores the player's saved Signature Energy for Mjolnir.").build();

    /**
     * Each missing piece ends the run silently without marking the interaction Failed, so the
     * chain goes on.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        // This is the same resolver the save uses, so the save and the load work on the same
        // entity and the same UUID.
        Ref<EntityStore> playerRef = RayGunSignatureEnergyLoad.resolvePlayerRef(commandBuffer, context);
        if (playerRef == null) {
            return;
        }

        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (player == null || statMap == null) {
            return;
        }

        // A null result means nothing is stored for this UUID, and the stat keeps its current
        // value. Otherwise setStatValue replaces the current value. For example, a player at 10.0
        // who had 40.0 saved is set back to 40.0.
        Float signatureEnergy = MjolnirSignatureEnergyStore.load(player.getUuid());
        if (signatureEnergy != null) {
            statMap.setStatValue(DefaultEntityStatTypes.getSignatureEnergy(), signatureEnergy);
        }
    }
}
