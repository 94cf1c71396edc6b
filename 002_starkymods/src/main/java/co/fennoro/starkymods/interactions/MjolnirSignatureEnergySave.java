/*
 * Copies the player's current Signature Energy into MjolnirSignatureEnergyStore under the player's
 * UUID on the interaction's first run. It is the counterpart of MjolnirSignatureEnergyLoad. Both
 * resolve the player through RayGunSignatureEnergyLoad.resolvePlayerRef and key the value by the
 * PlayerRef UUID, so a value saved here is found by the load for the same player.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Saves the player's Signature Energy when Mjolnir is put away, so taking it out again brings it
 * back through MjolnirSignatureEnergyLoad. The store ignores the save while keeping Signature
 * Energy on swap is off in the config.
 */
public class MjolnirSignatureEnergySave extends SimpleInstantInteraction {

    /**
     * The codec adds no keys, so this interaction has no settings beyond those
     * SimpleInstantInteraction reads.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirSignatureEnergySave> CODEC = BuilderCodec.builder(
            MjolnirSignatureEnergySave.class,
            MjolnirSignatureEnergySave::new,
            SimpleInstantInteraction.CODEC
    ).documentation("Saves the player's Signature Energy for Mjolnir.").build();

    /**
     * Without a command buffer, a player entity, a PlayerRef or a stat map the save is skipped
     * silently, and the interaction is not marked Failed.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Ref<EntityStore> playerRef = RayGunSignatureEnergyLoad.resolvePlayerRef(commandBuffer, context);
        if (playerRef == null) {
            return;
        }

        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        if (player == null || statMap == null) {
            return;
        }

        // A player who has no Signature Energy stat value saves nothing, so any value stored
        // earlier for that UUID is left in the store.
        EntityStatValue signatureEnergy = statMap.get(DefaultEntityStatTypes.getSignatureEnergy());
        if (signatureEnergy != null) {
            // The stat's current value is handed over unchanged. For example, 75.0 at put-away is
            // passed as 75.0, and a later save for the same UUID passes the newer value.
            MjolnirSignatureEnergyStore.save(player.getUuid(), signatureEnergy.get());
        }
    }
}
